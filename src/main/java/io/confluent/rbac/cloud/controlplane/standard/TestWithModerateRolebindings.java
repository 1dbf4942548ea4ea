/*
 * Sets up a middle scenario with the same sizes, 2000, 3, 2, as TestWithManyRolebindings but five
 * users per role instead of ten. The model is built into rbacModel before the inherited
 * performance tests run, on the builder's default auth store, since useDBAuthStore is not called.
 */
package io.confluent.rbac.cloud.controlplane.standard;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel;
import io.confluent.rbac.cloud.controlplane.CloudRbacPerfTestBase;

import org.testng.annotations.BeforeClass;

public class TestWithModerateRolebindings extends CloudRbacPerfTestBase {
  @BeforeClass
  public void setup() throws Exception {
    this.rbacModel = CloudRbacModel.Builder.withSize(2000, 3, 2)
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
    System.out.println("Starting TestWithModerateRolebindings");
  }

}
