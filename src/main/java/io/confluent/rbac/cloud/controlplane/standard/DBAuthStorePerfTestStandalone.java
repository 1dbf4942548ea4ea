/*
 * Runs the same DB auth store performance checks from main instead of TestNG, against an external
 * MDS selected by useExternalMds. It parses the organization count and admin token from the
 * arguments, builds the model, installs it on a fresh instance, then calls five test methods in a
 * fixed order.
 */
package io.confluent.rbac.cloud.controlplane.standard;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel;
import io.confluent.rbac.cloud.controlplane.CloudRbacPerfTestBase;

public class DBAuthStorePerfTestStandalone extends CloudRbacPerfTestBase {
  public static void main(String[] args) throws Exception {
    // Both arguments are required and extra ones are ignored; a non-numeric first argument makes
    // parseInt throw NumberFormatException.
    if (args.length < 2) {
      System.err.printf("Usage: DBAuthStorePerfTestStandalone <no_of_orgs> <admin_user_token>");
      System.exit(1);
    }
    int noOfOrgs = Integer.parseInt(args[0]);
    String adminToken = args[1];
    DBAuthStorePerfTestStandalone dbAuthStorePerfTest = new DBAuthStorePerfTestStandalone();
    CloudRbacModel rbacModel = CloudRbacModel.Builder.withSize(noOfOrgs, 3, 2)
        .withUserCountPerRole(
            ImmutableMap.<CloudRbacModel.Role, Integer>builder()
                .put(CloudRbacModel.Role.CCloudRoleBindingAdmin, 1)
                .put(CloudRbacModel.Role.OrganizationAdmin, 10)
                .put(CloudRbacModel.Role.EnvironmentAdmin, 10)
                .put(CloudRbacModel.Role.CloudClusterAdmin, 10)
                .build())
        .withClusterInitializer(dbAuthStorePerfTest::startControlPlaneMDS)
        .withRoleCreator(dbAuthStorePerfTest::addRoleForPrincipals)
        .useDBAuthStore()
        .useExternalMds()
        .adminUserToken(adminToken)
        .build();
    // No @BeforeClass runs here, so the model must be set before any test call; an exception from
    // one test ends main and the remaining tests are skipped.
    dbAuthStorePerfTest.setCloudRbacModel(rbacModel);
    dbAuthStorePerfTest.testClusterDenyAccess();
    dbAuthStorePerfTest.testClusterGrantedAccess();
    dbAuthStorePerfTest.testEnvironmentGrantedAccess();
    dbAuthStorePerfTest.testOrganizationGrantedAccess();
    dbAuthStorePerfTest.testRootLevelGrantedAccess();
  }
}
