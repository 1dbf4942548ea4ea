/*
 * Creates LDAP users and groups through an LdapCrud client and adds users to groups. It keeps
 * running totals of the users and groups it created, and membership changes are not counted. Each
 * call logs a line to standard output before calling the client.
 */
package io.confluent.rbacperf;

import io.confluent.testing.ldap.client.LdapCrud;

import java.util.List;

public class DefaultLdapPopulator implements LdapPopulator {
  private LdapCrud ldapCrud;
  private int numUsers = 0;
  private int numGroups = 0;

  public DefaultLdapPopulator(LdapCrud ldapCrud) {
    this.ldapCrud = ldapCrud;
  }

  public void createLdapUsers(List<String> users) {
    System.out.println(String.format("Creating %d users", users.size()));
    ldapCrud.createUsers(users);
    // Counted only after createUsers returns, so a throw leaves the total unchanged.
    numUsers += users.size();
  }

  public void createLdapGroup(String groupName) {
    System.out.println("Creating group " + groupName);
    ldapCrud.createGroup(groupName);
    numGroups += 1;
  }

  public void addUsersToLdapGroup(List<String> users, String groupName) {
    System.out.println(String.format("Adding %d users to %s", users.size(), groupName));
    ldapCrud.groupUsers(groupName, users);
  }

  @Override
  public int getNumUsers() {
    return numUsers;
  }

  @Override
  public int getNumGroups() {
    return numGroups;
  }
}
