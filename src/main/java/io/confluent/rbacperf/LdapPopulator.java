/*
 * Declares creating LDAP users and groups, adding users to a group, and user and group counts.
 */
package io.confluent.rbacperf;

import java.util.List;

public interface LdapPopulator {
    void createLdapUsers(List<String> rbacPerfUsers);

    void createLdapGroup(String ldapGroup);

    void addUsersToLdapGroup(List<String> usernames, String ldapGroup);

    int getNumUsers();

    int getNumGroups();
}
