/*
 * Builds a small model whose setup starts MDS and assigns roles through the base class callbacks.
 * It then checks that the team and user counts match the model's shape and that MDS reports each
 * team's role bindings.
 */
package io.confluent.rbac.cloud.controlplane.smoke;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel;
import io.confluent.rbac.cloud.controlplane.CloudRbacPerfTestBase;
import io.confluent.rbac.cloud.controlplane.Team;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.authorizer.Scope;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

public class BasicCloudRbacPerfTest extends CloudRbacPerfTestBase {

  @BeforeClass
  public void setup() throws Exception {
    this.rbacModel = CloudRbacModel.Builder.withSize(3, 2, 1)
        .withUserCountPerRole(
            ImmutableMap.<CloudRbacModel.Role, Integer>builder()
                .put(CloudRbacModel.Role.CCloudRoleBindingAdmin, 2)
                .put(CloudRbacModel.Role.OrganizationAdmin, 2)
                .put(CloudRbacModel.Role.EnvironmentAdmin, 2)
                .put(CloudRbacModel.Role.CloudClusterAdmin, 2)
                .build())
        .withClusterInitializer(this::startControlPlaneMDS)
        .withRoleCreator(this::addRoleForPrincipals)
        .build();
    System.out.println("Starting BasicCloudRbacPerfTest");
  }

  @Test
  public void testBasicModelConstruction() throws Exception {
    // There is one root team plus one team per organization, environment and cloud cluster.
    int expectedTeams = 1 + rbacModel.getTotalNumberOfOrganizations() + rbacModel.getTotalNumberOfEnvironments()
        + rbacModel.getTotalNumberOfCloudClusters();
    AssertJUnit.assertEquals(expectedTeams, rbacModel.getAllTeams().size());

    // The role-binding admins are counted once; each other role's count is multiplied by its
    // number of entities. With 2 organizations, 4 environments and 4 clusters at two users per
    // role, the total is 2+4+8+8=22.
    int expectedTotalUsers = rbacModel.userCountPerRole.get(CloudRbacModel.Role.CCloudRoleBindingAdmin)
        + rbacModel.getTotalNumberOfOrganizations() * rbacModel.userCountPerRole.get(CloudRbacModel.Role.OrganizationAdmin)
        + rbacModel.getTotalNumberOfEnvironments() * rbacModel.userCountPerRole.get(CloudRbacModel.Role.EnvironmentAdmin)
        + rbacModel.getTotalNumberOfCloudClusters() * rbacModel.userCountPerRole.get(CloudRbacModel.Role.CloudClusterAdmin);
    AssertJUnit.assertEquals(expectedTotalUsers, rbacModel.getAllUsers().size());

    // For each team, the number of distinct principals MDS returns for the team's role at its
    // scope must equal its user count. The root role-binding team is skipped when the DB store is
    // in use.
    for (Team team : rbacModel.getAllTeams()) {
      if (rbacModel.clusterProps.useDBAuthStore && team.getRole() == CloudRbacModel.Role.CCloudRoleBindingAdmin) {
        continue;
      }
      int noOfUsers = team.getUsers().size();
      Set<String> principals = principalsForScope(team.getRole().toString(), team.getScope());
      AssertJUnit.assertEquals(noOfUsers, principals.size());
    }
  }


  /**
   * Collecting into a HashSet drops duplicate principals, so the count compared is of distinct
   * principals.
   */
  private Set<String> principalsForScope(String roleName, Scope scope) throws Exception {
    Response<List<String>> response = brokerUserClient
        .getPrincipalsWithRole(roleName, new MdsScope(scope)).execute();
    Assert.assertTrue(response.isSuccessful());
    return new HashSet<>(response.body());
  }
}
