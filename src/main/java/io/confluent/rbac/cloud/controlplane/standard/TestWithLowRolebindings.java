/*
 * Sets up the smallest rolebinding scenario for the inherited performance tests. Before they run,
 * it builds rbacModel with sizes 1000, 2, 2 and five users for each of the four roles. It uses the
 * builder's default auth store, since useDBAuthStore is not called.
 */
package io.confluent.rbac.cloud.controlplane.standard;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel;
import io.confluent.rbac.cloud.controlplane.CloudRbacPerfTestBase;

import org.testng.annotations.BeforeClass;

public class TestWithLowRolebindings extends CloudRbacPerfTestBase {
  @BeforeClass
  public void setup() throws Exception {
    this.rbacModel = CloudRbacModel.Builder.withSize(1000, 2, 2)
        .withUserCountPerRole(
            ImmutableMap.<CloudRbacModel.Role, Integer>builder()
                .put(CloudRbacModel.Role.CCloudRoleBindingAdmin, 5)
                .put(CloudRbacModel.Role.OrganizationAdmin, 5)
                .put(CloudRbacModel.Role.EnvironmentAdmin, 5)
                .put(CloudRbacModel.Role.CloudClusterAdmin, 5)
                .build())
        .withClusterInitializer(this::startControlPlaneMDS)
        .withRoleCreator(this::addRoleForPrincipals)
        .build();
    System.out.println("Starting TestWithLowRolebindings");
  }

}
