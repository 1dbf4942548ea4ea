/*
 * Sets up a scenario with ten clusters per pod and ten resource buckets per cluster, leaving user
 * counts at WorldBuilder's defaults. It then prints the totals both populators report after
 * build().
 */
package io.confluent.rbacperf.standard;

import io.confluent.rbacperf.DefaultLdapPopulator;
import io.confluent.rbacperf.DefaultMdsPopulator;
import io.confluent.rbacperf.RbacPerfTestBase;
import io.confluent.rbacperf.WorldBuilder;

import org.testng.annotations.BeforeClass;

public class TestModerateUsersManyRolebindings extends RbacPerfTestBase {
  @BeforeClass
  public void setup() throws Exception {
    setupClusters();
    ldapPopulator = new DefaultLdapPopulator(ldapCrud);
    mdsPopulator = new DefaultMdsPopulator(brokerUserClient, false, false);
    world =
        WorldBuilder.withSize(1, 10)
            .withLdapPopulator(ldapPopulator)
            .withMdsPopulator(mdsPopulator)
            .withClustersPerPod(10)
            .withResourceBucketsPerCluster(10)
            .build();
    System.out.println(
        String.format(
            "NumUsers: %d, NumGroups: %d, NumRoleBindings: %d",
            ldapPopulator.getNumUsers(),
            ldapPopulator.getNumGroups(),
            mdsPopulator.getRoleBindingCount()));
  }
}
