/*
 * Adds TestNG checks to the inherited cloud RBAC perf suite, whose setup supplies rbacModel and
 * brokerUserClient. One test runs five access profiles inside PrintedRows.of and requires ten rows
 * with no failed calls. A data-driven test turns each team's subtree scopes for a role into
 * authorize actions and expects every answer to be ALLOWED, or DENIED for error scopes. A last
 * test starts clusters of its own and checks which logins their MDS accepts.
 */
package io.confluent.rbac.cloud.controlplane.smoke;

import static org.testng.Assert.assertEquals;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel;
import io.confluent.rbac.cloud.controlplane.CloudRbacModel.Level;
import io.confluent.rbac.cloud.controlplane.CloudRbacModel.Role;
import io.confluent.rbac.cloud.controlplane.Team;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacperf.utils.PrintedRows;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/** BasicCloudRbacPerfTest as TestNG runs it, with checks of what its access tests ask and are answered. */
public class CloudSuiteTest extends BasicCloudRbacPerfTest {
  @Test
  public void accessTestsAnswerEveryCall() throws Exception {
    List<PrintedRows.Row> rows = PrintedRows.of(() -> {
      testClusterGrantedAccess();
      testEnvironmentGrantedAccess();
      testOrganizationGrantedAccess();
      testRootLevelGrantedAccess();
      testClusterDenyAccess();
    });
    // Together the five access tests must print exactly ten profile rows, so adding or dropping a
    // profiled call in any of them changes this count.
    assertEquals(rows.size(), 10);
    for (PrintedRows.Row row : rows) {
      assertEquals(row.failed(), 0, row.toString());
    }
  }

  /** As the access tests pair them: the teams of a level, the scopes of a role below them, own or error scopes. */
  @DataProvider
  public Object[][] accessCases() {
    // Columns map in order to the test parameters: level, role, resource type name, operation,
    // whether to take error scopes, and the answer expected for every action.
    return new Object[][] {
        {Level.CLOUDCLUSTER, Role.CloudClusterAdmin, "CloudCluster", "Describe", false, "ALLOWED"},
        {Level.ORGANIZATION, Role.CloudClusterAdmin, "CloudCluster", "Describe", false, "ALLOWED"},
        {Level.ENVIRONMENT, Role.EnvironmentAdmin, "Environment", "Delete", false, "ALLOWED"},
        {Level.ROOT, Role.CCloudRoleBindingAdmin, "Organization", "DescribeAccess", false, "ALLOWED"},
        {Level.CLOUDCLUSTER, Role.CloudClusterAdmin, "CloudCluster", "Describe", true, "DENIED"},
        {Level.ORGANIZATION, Role.OrganizationAdmin, "CloudCluster", "Describe", true, "DENIED"},
    };
  }

  @Test(dataProvider = "accessCases")
  public void modelScopesAreAllowedAndErrorScopesDenied(Level level, Role role, String resourceType,
      String operation, boolean errorScopes, String expected) throws Exception {
    for (Team team : rbacModel.getAllTeamsAtLevel(level.levelCode)) {
      // Each scope becomes one Action on a resource named "name", so the request holds as many
      // actions as there are scopes.
      List<Action> actions = team.getAllSubtreeScopesWithRole(role, errorScopes).stream()
          .map(scope -> new Action(scope, new ResourceType(resourceType), "name", new Operation(operation)))
          .collect(Collectors.toList());
      for (String user : team.getUsers()) {
        // Retrofit gives a null body for a non-2xx reply, and that fails the comparison below
        // instead of throwing here.
        List<String> answers = brokerUserClient.authorize(new AuthorizeRequest("User:" + user, actions)).execute()
            .body();
        // For example, three scopes must be answered with three copies of the expected word, in
        // order; a team with no such scopes sends no actions and expects an empty list.
        assertEquals(answers, Collections.nCopies(actions.size(), expected), user + " " + actions);
      }
    }
  }

  @Test
  public void onlyListedUsersLogInWithTheirOwnNames() throws Exception {
    // These clusters list only "alice" besides the broker user, separate from the suite's
    // clusters.
    RbacClusters clusters = new RbacClusters(KafkaConfigTool.cloudHashTopic(CloudRbacModel.BROKER_USER, List.of("alice")));
    try {
      int port = MdsTestUtil.lookupActualMdsPort(clusters);
      // A listed user whose password is its own name gets 200; a wrong password, or a user missing
      // from the list, gets 401.
      assertEquals(code(port, "alice", "alice"), 200);
      assertEquals(code(port, "alice", "wrong"), 401);
      assertEquals(code(port, "mallory", "mallory"), 401);
    } finally {
      // Shutting down in finally releases the clusters even when an assertion fails.
      clusters.shutdown();
    }
  }

  /**
   * Builds a fresh V2 client for each login and returns only the HTTP status, since execute
   * returns a 401 reply rather than throwing.
   */
  private static int code(int port, String user, String password) throws Exception {
    return V2RbacRetrofitFactory.build("localhost", port, user, password).getRoleNames().execute().code();
  }
}
