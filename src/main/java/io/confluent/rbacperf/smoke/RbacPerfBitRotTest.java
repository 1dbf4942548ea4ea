/*
 * Builds a very small world through WorldBuilder with the default LDAP and MDS populators. It then
 * prints the user, group and role binding totals those populators report once build() returns.
 */
package io.confluent.rbacperf.smoke;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacperf.DefaultLdapPopulator;
import io.confluent.rbacperf.DefaultMdsPopulator;
import io.confluent.rbacperf.RbacPerfTestBase;
import io.confluent.rbacperf.World;
import io.confluent.rbacperf.WorldBuilder;

import org.testng.annotations.BeforeClass;

public class RbacPerfBitRotTest extends RbacPerfTestBase {
  /**
   * Set up an extremely small instance to make sure nothing bitrotted since the last time the code
   * was actually used to test something.
   */
  @BeforeClass
  public void setup() throws Exception {
    setupClusters();
    ldapPopulator = new DefaultLdapPopulator(ldapCrud);
    // With both flags false, grants go to Group principals and each resource bucket becomes one
    // PREFIXED pattern per resource type.
    mdsPopulator = new DefaultMdsPopulator(brokerUserClient, false, false);
    world =
        WorldBuilder.withSize(2, 2)
            .withLdapPopulator(ldapPopulator)
            .withMdsPopulator(mdsPopulator)
            .withClustersPerPod(1)
            .withResourceBucketsPerCluster(1)
            .withResourceCountForEachTypePerResourceBucket(10)
            .withUserCountPerRole(
                ImmutableMap.<World.Role, Integer>builder()
                    .put(World.Role.DeveloperRead, 1)
                    .put(World.Role.DeveloperWrite, 1)
                    .put(World.Role.DeveloperManage, 1)
                    .put(World.Role.ResourceOwner, 1)
                    .put(World.Role.SystemAdmin, 1)
                    .put(World.Role.ClusterAdmin, 1)
                    .put(World.Role.UserAdmin, 1)
                    .put(World.Role.Operator, 1)
                    .put(World.Role.SecurityAdmin, 1)
                    .build())
            .build();
    // The totals reflect only populator calls made before this line.
    System.out.println(
        String.format(
            "NumUsers: %d, NumGroups: %d, NumRoleBindings: %d",
            ldapPopulator.getNumUsers(),
            ldapPopulator.getNumGroups(),
            mdsPopulator.getRoleBindingCount()));
  }
}
