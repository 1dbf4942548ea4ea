/*
 * Builds the RBAC model for the performance tests inherited from CloudRbacPerfTestBase, backed by
 * the DB auth store. It assigns that model before any test method runs, because those tests read
 * rbacModel.
 */
package io.confluent.rbac.cloud.controlplane.standard;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel;
import io.confluent.rbac.cloud.controlplane.CloudRbacPerfTestBase;

import org.testng.annotations.BeforeClass;

public class DBAuthStorePerfTest extends CloudRbacPerfTestBase {
  @BeforeClass
  public void setup() throws Exception {
    // Three admin roles get ten users each and CCloudRoleBindingAdmin gets one; the cluster
    // initializer and role creator are this instance's base-class methods.
    this.rbacModel = CloudRbacModel.Builder.withSize(2000, 3, 2)
        .withUserCountPerRole(
            ImmutableMap.<CloudRbacModel.Role, Integer>builder()
                .put(CloudRbacModel.Role.CCloudRoleBindingAdmin, 1)
                .put(CloudRbacModel.Role.OrganizationAdmin, 10)
                .put(CloudRbacModel.Role.EnvironmentAdmin, 10)
                .put(CloudRbacModel.Role.CloudClusterAdmin, 10)
                .build())
        .withClusterInitializer(this::startControlPlaneMDS)
        .withRoleCreator(this::addRoleForPrincipals)
        .useDBAuthStore()
        .build();
    System.out.println("Starting DBAuthStorePerfTest");
  }
}
