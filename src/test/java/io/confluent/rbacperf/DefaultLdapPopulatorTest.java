/*
 * Starts an empty LDAP server and fills it through DefaultLdapPopulator with three users, two
 * groups and their members. It then reads the directory back over its own connection and compares
 * the entry counts with the populator's counters. It also checks membership through memberOf and
 * checks that a created user binds with its own name as password and fails with another.
 */
package io.confluent.rbacperf;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchScope;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

public class DefaultLdapPopulatorTest {
  @Test
  public void populatorFillsTheDirectoryWithUsersGroupsAndMembers() throws Exception {
    // The server is started first because the connection and the populator both need its actual
    // port.
    LdapServer server = LdapServer.defaultServerNoUsers().start();
    try (LDAPConnection connection = new LDAPConnection("localhost", server.actualPort())) {
      DefaultLdapPopulator populator = new DefaultLdapPopulator(new ExampleComLdapCrud(server.actualPort()));
      // As World.populateLdap does for a team: its users, its group, and a role group.
      populator.createLdapUsers(List.of("team_user000", "team_user001", "user"));
      populator.createLdapGroup("team");
      populator.addUsersToLdapGroup(List.of("team_user000", "team_user001"), "team");
      populator.createLdapGroup("team_DeveloperRead");
      populator.addUsersToLdapGroup(List.of("user"), "team_DeveloperRead");

      // A one-level search counts only the entries directly under USERS_DN, which should equal the
      // populator's own user count.
      assertEquals(connection.search(ExampleComLdapCrud.USERS_DN, SearchScope.ONE, "(uid=*)").getEntryCount(),
          populator.getNumUsers());
      assertEquals(connection.search(ExampleComLdapCrud.GROUPS_DN, SearchScope.ONE, "(cn=*)").getEntryCount(),
          populator.getNumGroups());
      // Only the two team users should match; "user" belongs to team_DeveloperRead and not to
      // team.
      assertEquals(connection.search(ExampleComLdapCrud.USERS_DN, SearchScope.ONE,
          "(memberOf=" + ExampleComLdapCrud.groupDn("team") + ")", "uid").getSearchEntries().stream()
          .map(user -> user.getAttributeValue("uid")).collect(Collectors.toSet()), Set.of("team_user000", "team_user001"));

      connection.bind(ExampleComLdapCrud.userDn("user"), "user");
      // A wrong password makes bind throw LDAPException instead of returning a failed result.
      assertThrows(LDAPException.class, () -> connection.bind(ExampleComLdapCrud.userDn("user"), "wrong"));
    } finally {
      server.stop();
    }
  }
}
