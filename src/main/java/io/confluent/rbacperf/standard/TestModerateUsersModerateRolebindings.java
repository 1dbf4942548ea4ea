/*
 * Sets up a baseline scenario with one cluster per pod, one resource bucket per cluster and
 * WorldBuilder's default user counts. It then prints the user, group and role binding totals after
 * build().
 */
package io.confluent.rbacperf.standard;

import io.confluent.rbacperf.DefaultLdapPopulator;
import io.confluent.rbacperf.DefaultMdsPopulator;
import io.confluent.rbacperf.RbacPerfTestBase;
import io.confluent.rbacperf.WorldBuilder;

import org.testng.annotations.BeforeClass;

public class TestModerateUsersModerateRolebindings extends RbacPerfTestBase {
  @BeforeClass
  public void setup() throws Exception {
    setupClusters();
    ldapPopulator = new DefaultLdapPopulator(ldapCrud);
    mdsPopulator = new DefaultMdsPopulator(brokerUserClient, false, false);
    world =
        WorldBuilder.withSize(1, 10)
            .withLdapPopulator(ldapPopulator)
            .withMdsPopulator(mdsPopulator)
            .withClustersPerPod(1)
            .withResourceBucketsPerCluster(1)
            .build();
    System.out.println(
        String.format(
            "NumUsers: %d, NumGroups: %d, NumRoleBindings: %d",
            ldapPopulator.getNumUsers(),
            ldapPopulator.getNumGroups(),
            mdsPopulator.getRoleBindingCount()));
  }
}
