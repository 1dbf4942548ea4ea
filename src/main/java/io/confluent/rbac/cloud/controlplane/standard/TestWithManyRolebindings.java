/*
 * Sets up the scenario with the largest per-role user counts for the inherited performance tests.
 * Before they run, it builds rbacModel with sizes 2000, 3, 2 and ten users for each of the four
 * roles. It uses the builder's default auth store, since useDBAuthStore is not called.
 */
package io.confluent.rbac.cloud.controlplane.standard;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel;
import io.confluent.rbac.cloud.controlplane.CloudRbacPerfTestBase;

import org.testng.annotations.BeforeClass;

public class TestWithManyRolebindings extends CloudRbacPerfTestBase {
  @BeforeClass
  public void setup() throws Exception {
    this.rbacModel = CloudRbacModel.Builder.withSize(2000, 3, 2)
        .withUserCountPerRole(
            ImmutableMap.<CloudRbacModel.Role, Integer>builder()
                .put(CloudRbacModel.Role.CCloudRoleBindingAdmin, 10)
                .put(CloudRbacModel.Role.OrganizationAdmin, 10)
                .put(CloudRbacModel.Role.EnvironmentAdmin, 10)
                .put(CloudRbacModel.Role.CloudClusterAdmin, 10)
                .build())
        .withClusterInitializer(this::startControlPlaneMDS)
        .withRoleCreator(this::addRoleForPrincipals)
        .build();
    System.out.println("Starting TestWithManyRolebindings");
  }
}
