/*
 * Sets up a performance scenario with large per-role user counts and a single cluster and a single
 * resource bucket per cluster. It then prints the user, group and role binding totals that the
 * LDAP and MDS populators report after the world is built.
 */
package io.confluent.rbacperf.standard;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacperf.DefaultLdapPopulator;
import io.confluent.rbacperf.DefaultMdsPopulator;
import io.confluent.rbacperf.RbacPerfTestBase;
import io.confluent.rbacperf.World;
import io.confluent.rbacperf.WorldBuilder;

import org.testng.annotations.BeforeClass;

public class TestManyUsersModerateRolebindings extends RbacPerfTestBase {
  @BeforeClass
  public void setup() throws Exception {
    setupClusters();
    ldapPopulator = new DefaultLdapPopulator(ldapCrud);
    // Group principals and prefixed bucket patterns, as in the other standard scenarios.
    mdsPopulator = new DefaultMdsPopulator(brokerUserClient, false, false);
    world =
        WorldBuilder.withSize(1, 10)
            .withLdapPopulator(ldapPopulator)
            .withMdsPopulator(mdsPopulator)
            .withClustersPerPod(1)
            .withUserCountPerRole(
                ImmutableMap.<World.Role, Integer>builder()
                    .put(World.Role.DeveloperRead, 400)
                    .put(World.Role.DeveloperWrite, 200)
                    .put(World.Role.DeveloperManage, 100)
                    .put(World.Role.ResourceOwner, 50)
                    .put(World.Role.SystemAdmin, 50)
                    .put(World.Role.ClusterAdmin, 50)
                    .put(World.Role.UserAdmin, 50)
                    .put(World.Role.Operator, 50)
                    .put(World.Role.SecurityAdmin, 50)
                    .build())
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
