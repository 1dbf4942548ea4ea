// Stand-in for the LDAP test client: creates users and groups and puts users in groups.
package io.confluent.testing.ldap.client;

import java.util.List;

public interface LdapCrud {
  void createUser(String name);

  void createUsers(List<String> names);

  void createGroup(String name);

  void groupUsers(String group, List<String> users);
}
