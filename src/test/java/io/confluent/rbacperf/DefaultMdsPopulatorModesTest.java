package io.confluent.rbacperf;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

public class DefaultMdsPopulatorModesTest {
  /** A small on-prem suite whose populator runs in the given mode. */
  private static class ModeSuite extends RbacPerfTestBase {
    void setup(boolean flattenGroups, boolean useLiteralResourcePatterns) throws Exception {
      setupClusters();
      ldapPopulator = new DefaultLdapPopulator(ldapCrud);
      mdsPopulator = new DefaultMdsPopulator(brokerUserClient, flattenGroups, useLiteralResourcePatterns);
      world = WorldBuilder.withSize(1, 2)
          .withLdapPopulator(ldapPopulator)
          .withMdsPopulator(mdsPopulator)
          .withClustersPerPod(1)
          .withResourceBucketsPerCluster(1)
          .withResourceCountForEachTypePerResourceBucket(3)
          .withUserCountPerRole(Arrays.stream(World.Role.values()).collect(Collectors.toMap(r -> r, r -> 2)))
          .build();
    }
  }

  @DataProvider
  public Object[][] modes() {
    // Groups with prefixed patterns, as the suites run, is OnPremSuiteTest's setup.
    return new Object[][] {{false, true}, {true, false}, {true, true}};
  }

  @Test(dataProvider = "modes")
  public void eachModeStoresTheBindingsItCounts(boolean flattenGroups, boolean literal) throws Exception {
    ModeSuite suite = new ModeSuite();
    try {
      suite.setup(flattenGroups, literal);
      // 3 teams (2 levels and the vendor) of 9 buckets; 3 pods of 4 clusters with 1 bucket each; the
      // root team binds on 2 pods, the other on 1. Per pod: 4 clusters x 5 roles, and 4 buckets x 4
      // roles, each bucket giving 3 (Kafka) or 1 (Connect, SR) or no pattern (ksql) per type.
      int patternsPerPodRole = literal ? 3 * 3 + 3 + 3 : 3 + 1 + 1;
      int expected = 3 * (4 * 5 + 4 * patternsPerPodRole) * (flattenGroups ? 2 : 1);
      assertEquals(suite.mdsPopulator.getRoleBindingCount(), expected);
      assertEquals(heldBindings(suite, flattenGroups), expected);
    } finally {
      suite.tearDown();
    }
  }

  @Test
  public void aBindingTheMdsRefusesIsThrownAndNotCounted() throws Exception {
    World world = WorldBuilder.withSize(1, 2).withClustersPerPod(1).withResourceBucketsPerCluster(1)
        .withResourceCountForEachTypePerResourceBucket(1).withDryRun(true).build();
    RbacClusters clusters = new RbacClusters(KafkaConfigTool.cloudHashTopic("kafka", List.of()));
    try {
      // The MDS refuses a wrong password (401).
      DefaultMdsPopulator populator = new DefaultMdsPopulator(V1RbacRetrofitFactory.build("localhost",
          MdsTestUtil.lookupActualMdsPort(clusters), "kafka", "wrong"), false, true);
      for (RoleBindingTemplate binding : world.roleBindingStore.getAllRoleBindingTemplates()) {
        // A ksql bucket has no resource types, so it sends no request.
        if (!(binding.getGrantable() instanceof ClusterPod.KsqlResourceBucket)) {
          assertThrows(IOException.class,
              () -> populator.addRole(binding.getGrantee(), binding.getRole(), binding.getGrantable()));
        }
      }
      assertEquals(populator.getRoleBindingCount(), 0);
    } finally {
      clusters.shutdown();
    }
  }

  /** The bindings the MDS holds for the suite's grantees: its users when flattened, else its groups. */
  static int heldBindings(RbacPerfTestBase suite, boolean flattenGroups) throws Exception {
    int held = 0;
    for (Team team : suite.world.getAllTeams()) {
      for (Team.UserBucket bucket : team.getUserBuckets()) {
        List<String> principals = flattenGroups
            ? bucket.getUsers().stream().map(user -> "User:" + user).collect(Collectors.toList())
            : List.of("Group:" + bucket.getName());
        for (String principal : principals) {
          List<List<Map<String, Object>>> byScope = suite.brokerUserClient
              .rolebindingsForKnownClusters(principal, ClusterType.NOT_SPECIFIED).execute().body();
          assertTrue(byScope != null, principal);
          held += byScope.stream().mapToInt(List::size).sum();
        }
      }
    }
    return held;
  }
}
