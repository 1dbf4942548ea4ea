/*
 * Runs the inherited performance and model tests with the DB-backed auth store. The model has the
 * same size and role counts as its parent's, except for a single CCloudRoleBindingAdmin user, and
 * useDBAuthStore makes the base class start the Postgres-backed metadata cluster.
 */
package io.confluent.rbac.cloud.controlplane.smoke;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel;

import org.testng.annotations.BeforeClass;

public class BasicCloudRbacDBPerfTest extends BasicCloudRbacPerfTest {
  @Override
  @BeforeClass
  public void setup() throws Exception {
    this.rbacModel = CloudRbacModel.Builder.withSize(3, 2, 1)
        .withUserCountPerRole(
            ImmutableMap.<CloudRbacModel.Role, Integer>builder()
                .put(CloudRbacModel.Role.CCloudRoleBindingAdmin, 1)
                .put(CloudRbacModel.Role.OrganizationAdmin, 2)
                .put(CloudRbacModel.Role.EnvironmentAdmin, 2)
                .put(CloudRbacModel.Role.CloudClusterAdmin, 2)
                .build())
        .withClusterInitializer(this::startControlPlaneMDS)
        .withRoleCreator(this::addRoleForPrincipals)
        .useDBAuthStore()
        .build();
    System.out.println("Starting BasicCloudRbacDBPerfTest");
  }

}
