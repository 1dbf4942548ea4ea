// Stand-in for the LDAP test client of the dc=example,dc=com directory: users are uid=<name>,ou=users
// with their own name as password; groups are cn=<name>,ou=groups. A user's entry names each group it
// is a member of in a memberOf value, so that neither adding members nor looking up a user's groups
// grows with the size of the group.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPRuntimeException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldif.LDIFException;

import java.util.List;

public class ExampleComLdapCrud implements LdapCrud {
  public static final String BASE_DN = "dc=example,dc=com";
  public static final String USERS_DN = "ou=users," + BASE_DN;
  public static final String GROUPS_DN = "ou=groups," + BASE_DN;

  private final LDAPConnection connection;

  public ExampleComLdapCrud(int port) throws LDAPException {
    connection = new LDAPConnection("localhost", port);
  }

  public static String userDn(String name) {
    return "uid=" + name + "," + USERS_DN;
  }

  public static String groupDn(String name) {
    return "cn=" + name + "," + GROUPS_DN;
  }

  @Override
  public void createUser(String name) {
    add("dn: " + userDn(name), "objectClass: inetOrgPerson", "uid: " + name, "cn: " + name, "sn: " + name,
        "userPassword: " + name);
  }

  @Override
  public void createUsers(List<String> names) {
    names.forEach(this::createUser);
  }

  @Override
  public void createGroup(String name) {
    add("dn: " + groupDn(name), "objectClass: groupOfNames", "cn: " + name);
  }

  @Override
  public void groupUsers(String group, List<String> users) {
    Modification memberOf = new Modification(ModificationType.ADD, "memberOf", groupDn(group));
    try {
      for (String user : users) {
        connection.modify(userDn(user), memberOf);
      }
    } catch (LDAPException e) {
      throw new LDAPRuntimeException(e);
    }
  }

  private void add(String... ldif) {
    try {
      connection.add(ldif);
    } catch (LDAPException e) {
      throw new LDAPRuntimeException(e);
    } catch (LDIFException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
