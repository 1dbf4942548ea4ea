package io.confluent.rbacperf;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacperf.utils.PerfTestUtils;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.awaitility.Awaitility;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.ScopeBuilder;

/**
 * Base for the RBAC performance tests. setupClusters starts LDAP and MDS, and tearDown stops them.
 * Every test reads world without a null check, so world must be built before any test runs.
 * tearDown cleans world up only when it is non-null.
 */
public abstract class RbacPerfTestBase {
  // LDAP user the brokers authenticate as
  private static final String BROKER_USER = "kafka";

  /**
   * The "kafka1" cluster scope. It is used for the UserAdmin grant in setup and for the user/group
   * list calls.
   */
  private static MdsScope KAFKA_CLUSTER;
  static {
    // Route java.util.logging through SLF4J.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();

    KAFKA_CLUSTER = ScopeBuilder.withKafka("kafka1").build();
  }

  /**
   * These two switches go to every PerfTestUtils.profileApi call through the profileApi helper, so
   * they apply to all tests at once.
   */
  private static final boolean PRINT_OUTPUT = false;
  private static final boolean DRY_RUN = false;

  // The LDAP server running for our tests.
  private LdapServer ldapServer;
  private int actualLdapPort;

  // The MDS cluster running for our tests.
  private RbacClusters rbacClusters;
  private int actualMdsPort;

  /**
   * A privileged broker user that can perform as many API calls as they want.
   */
  protected V1RbacRestApi brokerUserClient;

  /**
   * A utility for managing users / groups in the ldap server.
   */
  protected LdapCrud ldapCrud;

  /**
   * A utility for populating LDAP with users and groups.
   */
  protected LdapPopulator ldapPopulator;

  /**
   * A utility for creating role bindings on clusters.
   */
  protected MdsPopulator mdsPopulator;

  /**
   * The generated {@link World} of teams, users and cluster pods.
   */
  protected World world;

  /**
   * Order matters here. The broker user is created in LDAP before the clusters start, because the
   * cluster config names it as the broker's LDAP user. The MDS port is read only after the
   * clusters exist. No client call is made until waitForClusterToBoot returns.
   */
  public void setupClusters() throws Exception {
    ldapServer = LdapServer.defaultServerNoUsers().start();
    actualLdapPort = ldapServer.actualPort();
    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    ldapCrud.createUser(BROKER_USER);

    // Start a new cluster using the LDAP server
    RbacClusters.Config rbacConfig =
        KafkaConfigTool.justLDAPv1(actualLdapPort, BROKER_USER);
    rbacClusters = new RbacClusters(rbacConfig);
    // Every client built after this point connects on this port, not on a fixed one.
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
    waitForClusterToBoot();

    // Add UserAdmin for our "User:kafka" client.
    brokerUserClient = getApiClientForNewUser(BROKER_USER);
    // The grant is made through the broker user's own client, at the "kafka1" cluster scope.
    AssertJUnit.assertTrue("UserAdmin grant refused.", brokerUserClient
        .addClusterRoleForPrincipal("User:" + BROKER_USER, "UserAdmin", KAFKA_CLUSTER).execute().isSuccessful());
  }

  /**
   * Runs once after all tests in the class. Every step sits in one try, so an exception in any
   * step skips the steps after it and is then discarded.
   */
  @AfterClass
  public void tearDown() {
    try {
      if (world != null) {
        // world is cleaned up while the LDAP server and the clusters are still running.
        world.cleanup();
      }
      ldapServer.stop();

      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } catch (Exception e) {
      // nothing to do...
    }
  }

  @Test(enabled = false)
  public void testBasicWorldConstruction() {
    // Counts the nodes of a tree with depth levels and width children per node. Math.pow returns a
    // double, and the compound += narrows it back to int. With width 2 and depth 3 this gives 1 +
    // 2 + 4 = 7.
    int nodesInTree = 0;
    for (int i = 0; i < world.getDepth(); i++) {
      nodesInTree += Math.pow(world.getWidth(), i);
    }

    // Is every team in the tree present in World?
    int expectedTeams = nodesInTree + 1; // +1 because the root team is also there.
    AssertJUnit.assertEquals(expectedTeams, world.getAllTeams().size());

    // Does every team have the right number of users?
    int expectedTotalUsers = expectedTeams * Arrays.stream(World.Role.values()).map(world.userCountPerRole::get).mapToInt((x) -> x).sum();
    AssertJUnit.assertEquals(expectedTotalUsers, world.getAllUsers().size());

    // Are there exactly nodesInTree + 1 cluster pods?
    // The +1 is because the root team has a cluster pod too.
    int expectedClustersPods = nodesInTree + 1;
    AssertJUnit.assertEquals(expectedClustersPods, world.getAllClusterPods().size());

    // Did every cluster pod get the right number of clusters?
    for (ClusterPod clusterPod : world.getAllClusterPods()) {
      // Each pod must hold exactly the sum of its four per-type cluster counts.
      AssertJUnit.assertEquals(
              world.clustersPerPod.get(ClusterType.KAFKA_CLUSTER) + world.clustersPerPod.get(ClusterType.CONNECT_CLUSTER) + world.clustersPerPod.get(ClusterType.KSQL_CLUSTER) + world.clustersPerPod.get(ClusterType.SCHEMA_REGISTRY_CLUSTER),
              clusterPod.getClusters().size());
    }

    // Does getClusterPodWithNoRoleBindings return a cluster pod with no role bindings?
    ClusterPod clusterPodWithNoRoleBindings = world.getClusterPodWithNoRoleBindings();
    for (ClusterPod.Cluster cluster : clusterPodWithNoRoleBindings.getClusters()) {
      AssertJUnit.assertEquals(0, getNumRoleBindings(cluster));
    }

    // Does getClusterPodsIncreasingOrderOfRoleBindings return cluster pods in increasing order of role bindings?
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    // The ordered list holds one pod per level, so its size must equal the depth.
    AssertJUnit.assertEquals(world.getDepth(), clusterPods.size());
    // The counter starts at 0, so the first pod must already have at least one binding. The strict
    // > also means two successive pods may never tie.
    int numOldRoleBindings = 0;
    for (ClusterPod clusterPod : clusterPods) {
      // Use the first cluster as reference
      ClusterPod.Cluster referenceCluster = clusterPod.getClusters().get(0);
      int numRoleBindings = getNumRoleBindings(referenceCluster);

      // Is it more than the previous one we saw?
      Assert.assertTrue(numRoleBindings > numOldRoleBindings);
      numOldRoleBindings = numRoleBindings;
    }

    // Do the resource buckets of those cluster pods also have increasing role bindings?
    numOldRoleBindings = 0;
    for (ClusterPod clusterPod : clusterPods) {
      // Use the first resource bucket in the first cluster as reference
      ClusterPod.Cluster firstCluster = clusterPod.getClusters().get(0);
      // get(0) requires the first cluster of each pod to have at least one resource bucket.
      ClusterPod.ResourceBucket referenceResourceBucket = firstCluster.getResourceBuckets().get(0);
      int numRoleBindings = getNumRoleBindings(referenceResourceBucket);

      // Is it more than the previous one we saw?
      Assert.assertTrue(numRoleBindings > numOldRoleBindings);
      numOldRoleBindings = numRoleBindings;
    }

    // Does calling getTeamWithNoRoleBindings() return a team with no role bindings?
    Team teamWithNoRoleBindings = world.getTeamWithNoRoleBindings();
    // We don't have to pick out a random UserBucket, any will do.
    RoleBindingTemplate.Grantee grantee = teamWithNoRoleBindings.getUserBuckets().get(0);
    AssertJUnit.assertEquals(0, getNumRoleBindings(grantee));

    // Does calling getTeamIncreasingOrderOfRoleBindings() return teams in increasing order of role bindings?
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    AssertJUnit.assertEquals(world.getDepth(), teams.size());
    int numOldTeamRoleBindings = 0;
    for (Team team : teams) {
      // Use the first user bucket as reference
      Team.UserBucket referenceUserBucket = team.getUserBuckets().get(0);
      int numRoleBindings = getNumRoleBindings(referenceUserBucket);

      // Is it more than the previous one we saw?
      Assert.assertTrue(numRoleBindings > numOldTeamRoleBindings);
      numOldTeamRoleBindings = numRoleBindings;
    }
  }

  @Test(enabled = false)
  public void testGetUserGroupList() throws IOException {
    PerfTestUtils.printTestName();

    // The values 0..99 only set the number of calls. None of the lambdas below reads x, so each
    // run repeats the same request 100 times.
    List<Object> argList = Stream.iterate(0, n -> n + 1)
            .limit(100)
            .collect(Collectors.toList());

    PerfTestUtils.printProfileHeader();
    // The three runs differ only in the type argument: null, "user" and "group".
    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getUserGroupList(KAFKA_CLUSTER, null).execute();
    profileApi(apiCall, argList, "type null");

    PerfTestUtils.printProfileHeader();
    apiCall = (x) -> brokerUserClient.getUserGroupList(KAFKA_CLUSTER, "user").execute();
    profileApi(apiCall, argList, "type user");

    PerfTestUtils.printProfileHeader();
    apiCall = (x) -> brokerUserClient.getUserGroupList(KAFKA_CLUSTER, "group").execute();
    profileApi(apiCall, argList, "type group");
  }

  @Test(enabled = false)
  public void testGetRoleNamesForPrincipal() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private String principal;
      private MdsScope scope;
      InputConverter(String principal, MdsScope scope) {
        this.principal = principal;
        this.scope = scope;
      }
      @Override public String toString() { return String.format("%s, %s", principal, scope); }
    }

    // The lambda casts its argument to this local InputConverter. argList must therefore hold only
    // instances of it, or the call fails with a ClassCastException while profiling.
    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getRoleNamesForPrincipal(((InputConverter)x).principal, ((InputConverter)x).scope).execute();

    // Get role names for any user for any scope
    // Try to get role names for whatever users in your local branch of the tree.
    PerfTestUtils.printProfileHeader();
    List<String> users = getReferenceUsers();
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    for (ClusterPod clusterPod : clusterPods) {
      List<Object> argList = new ArrayList<>();
      // One cluster of each type per pod, times every reference user, gives one argument per
      // (user, scope) pair.
      for (ClusterPod.Cluster cluster : clusterPod.getOneClusterOfEachType()) {
        for (String user : users) {
          argList.add(new InputConverter(user, cluster.getScope()));
        }
      }
      profileApi(apiCall, argList, String.format("ClusterPod at level %d", clusterPod.getOwnerTeam().getLevel()));
    }

    // Try for various team depths when ClusterPod is constant.
    PerfTestUtils.printProfileHeader();
    // The pod stays fixed here, so only the team (and so the principal) changes between runs.
    ClusterPod referenceClusterPod = world.getClusterPodWithManyRoleBindings();
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    for (Team team : teams) {
      List<Object> argList = new ArrayList<>();
      List<String> teamUsers = getUsersFromTeamAsKafkaPrincipalStrings(team);
      for (ClusterPod.Cluster cluster : referenceClusterPod.getOneClusterOfEachType()) {
        for (String user : teamUsers) {
          argList.add(new InputConverter(user, cluster.getScope()));
        }
      }
      profileApi(apiCall, argList, String.format("Team at level %d", team.getLevel()));
    }
  }

  @Test(enabled = false)
  public void testVisibilityForPrincipal() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private String user;
      private List<VisibilityRequest> requests;

      InputConverter(String user, List<MdsScope> scopes) {
        // The users passed in are already Kafka principal strings.
        this.user = user;
        // Scopes are converted when argList is built, before profileApi is called.
        requests = scopes.stream().map(this::scopeToVisibilityRequest).collect(Collectors.toList());
      }

      private VisibilityRequest scopeToVisibilityRequest(MdsScope mdsScope) {
        Scope scope = mdsScope.scope();
        // Cluster types missing from the scope become null lists, not empty lists. A scope with
        // only a Kafka cluster yields (kafkaId, null, null, null).
        String connectClusterId = scope.clusters().get(ClusterType.CONNECT_CLUSTER.value());
        List<String> connectClusterIds = connectClusterId == null ? null : Collections.singletonList(connectClusterId);
        String srClusterId = scope.clusters().get(ClusterType.SCHEMA_REGISTRY_CLUSTER.value());
        List<String> srClusterIds = srClusterId == null ? null : Collections.singletonList(srClusterId);
        String ksqlClusterId = scope.clusters().get(ClusterType.KSQL_CLUSTER.value());
        List<String> ksqlClusterIds = ksqlClusterId == null ? null : Collections.singletonList(ksqlClusterId);

        // The Kafka cluster id is passed as a single string and is null when the scope has none.
        return new VisibilityRequest(scope.clusters().get(ClusterType.KAFKA_CLUSTER.value()), connectClusterIds, srClusterIds, ksqlClusterIds);
      }

      @Override public String toString() { return String.format("%s: %s", user, requests); }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getVisibilityForPrincipal(((InputConverter)x).user, ((InputConverter)x).requests).execute();

    // Get superScope visibility for any user for any scope
    // Try to get superScope permissions for whatever users in your local branch of the tree.
    PerfTestUtils.printProfileHeader();
    List<String> users = getReferenceUsers();
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    for (ClusterPod clusterPod : clusterPods) {
      List<MdsScope> scopes = clusterPod.getScopes();
      List<Object> argList = new ArrayList<>();
      for (String user : users) {
        argList.add(new InputConverter(user, scopes));
      }
      profileApi(apiCall, argList, String.format("ClusterPod at level %d", clusterPod.getOwnerTeam().getLevel()));
    }

    // Try for various team depths with constant ClusterPod.
    PerfTestUtils.printProfileHeader();
    ClusterPod referenceClusterPod = world.getClusterPodWithManyRoleBindings();
    List<MdsScope> scopes = referenceClusterPod.getScopes();
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    for (Team team : teams) {
      List<String> teamUsers = getUsersFromTeamAsKafkaPrincipalStrings(team);
      List<Object> argList = new ArrayList<>();
      for (String user : teamUsers) {
        argList.add(new InputConverter(user, scopes));
      }
      profileApi(apiCall, argList, String.format("Team at level %d", team.getLevel()));
    }

    // Try for various scope sizes.
    // Scopes involved are all clusters of the first i cluster pods of the list above.
    PerfTestUtils.printProfileHeader();
    List<String> referenceUsers = getReferenceUsers();
    List<ClusterPod> orderedClusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    // i starts at 0, so the first run sends an empty scope list. Run i covers every cluster of
    // pods 0..i-1, so the last pod in the list is never included. For example, i = 2 sends the
    // scopes of all clusters in the first two pods.
    for (int i = 0; i < orderedClusterPods.size(); i++) {
      List<MdsScope> scopeList = Stream.iterate(0, n -> n + 1)
              .limit(i)
              .map(orderedClusterPods::get)
              .map(ClusterPod::getClusters)
              .flatMap(Collection::stream)
              .map(ClusterPod.Cluster::getScope)
              .collect(Collectors.toList());

      List<Object> argList = new ArrayList<>();
      for (String user : referenceUsers) {
        argList.add(new InputConverter(user, scopeList));
      }
      profileApi(apiCall, argList, String.format("ScopeList size: %d", scopeList.size()));
    }
  }

  @Test(enabled = false)
  public void testGetPrincipalWithRole() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private String roleName;
      private MdsScope scope;
      InputConverter(World.Role role, MdsScope scope) {
        this.roleName = role.toString();
        this.scope = scope;
      }
      @Override public String toString() { return String.format("role: %s, scope: %s", roleName, scope.toString()); }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getPrincipalsWithRole(((InputConverter) x).roleName, ((InputConverter) x).scope).execute();

    // Get principals with role for each scope for a set reference role.
    // Use whatever scopes you have in  your local branch of the tree.
    PerfTestUtils.printProfileHeader();
    // The role is held fixed, so only the pod changes between runs in this block.
    World.Role referenceRole = World.Role.DeveloperRead;
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    for (ClusterPod clusterPod : clusterPods) {
      List<MdsScope> scopes = clusterPod.getScopes();
      List<Object> argList = new ArrayList<>();
      for (MdsScope scope : scopes) {
        argList.add(new InputConverter(referenceRole, scope));
      }
      profileApi(apiCall, argList, String.format("ClusterPod at level %d", clusterPod.getOwnerTeam().getLevel()));
    }

    // Try for various roles.
    PerfTestUtils.printProfileHeader();
    ClusterPod referenceClusterPod = world.getClusterPodWithManyRoleBindings();
    List<MdsScope> scopes = referenceClusterPod.getScopes();
    // The pod is held fixed here and every role in World.Role is tried, one run per role.
    for (World.Role role : World.Role.values()) {
      List<Object> argList = new ArrayList<>();
      for (MdsScope scope : scopes) {
        argList.add(new InputConverter(role, scope));
      }
      profileApi(apiCall, argList, String.format("Rolename: %s", role.toString()));
    }
  }

  @Test(enabled = false)
  public void testGetPrincipalsWithRoleOnResource() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private String roleName;
      private String resourceType;
      private String resourceName;
      private MdsScope scope;
      InputConverter(World.Role role, String resourceType, String resourceName, MdsScope scope) {
        this.roleName = role.toString();
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        this.scope = scope;
      }
      @Override public String toString() { return String.format("Role: %s, Resource: %s:%s, Scope: %s", roleName, resourceType, resourceName, scope.toString()); }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getPrincipalsWithRoleOnResource(((InputConverter)x).roleName, ((InputConverter)x).resourceType, ((InputConverter)x).resourceName, ((InputConverter)x).scope).execute();

    // Get principals with role on every resource of the first resource bucket of one cluster of each type, per ClusterPod.
    PerfTestUtils.printProfileHeader();
    World.Role referenceRole = World.Role.DeveloperRead;
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    for (ClusterPod clusterPod : clusterPods) {
      // Only the first bucket of one cluster of each type is used. get(0) requires each of those
      // clusters to have at least one bucket.
      List<ClusterPod.ResourceBucket> referenceResourceBuckets =
              clusterPod.getOneClusterOfEachType().stream()
              .map(cluster -> cluster.getResourceBuckets().get(0))
              .collect(Collectors.toList());

      List<Object> argList = new ArrayList<>();
      for (ClusterPod.ResourceBucket resourceBucket : referenceResourceBuckets) {
        // Just get scope from any resource.
        MdsScope scope = resourceBucket.getCluster().getScope();
        // All resources of this bucket.
        for (String resourceType : resourceBucket.getResourceTypes()) {
          for (String resourceName : resourceBucket.getResourcesOfType(resourceType)) {
            argList.add(new InputConverter(referenceRole, resourceType, resourceName, scope));
          }
        }
      }

      profileApi(apiCall, argList, String.format("ClusterPod at level %d", clusterPod.getOwnerTeam().getLevel()));
    }
  }

  @Test(enabled = false)
  public void testGetResourcesForPrincipal() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private String principalStr;
      private MdsScope scope;
      InputConverter(String principalStr, MdsScope scope) {
        this.principalStr = principalStr;
        this.scope = scope;
      }
      @Override public String toString() { return String.format("principal: %s, scope: %s", principalStr, scope.toString()); }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getResourcesForPrincipal(((InputConverter) x).principalStr, ((InputConverter) x).scope).execute();

    // Get resources for whatever scopes and users in local branch of the tree.
    PerfTestUtils.printProfileHeader();
    List<String> principals = getReferenceUsers();
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    for (ClusterPod clusterPod : clusterPods) {
      List<MdsScope> scopes = clusterPod.getOneClusterOfEachType().stream()
              .map(ClusterPod.Cluster::getScope)
              .collect(Collectors.toList());

      List<Object> argList = new ArrayList<>();
      for (MdsScope scope : scopes) {
        for (String principal : principals) {
          argList.add(new InputConverter(principal, scope));
        }
      }
      profileApi(apiCall, argList, String.format("ClusterPod at level %d", clusterPod.getOwnerTeam().getLevel()));
    }

    // Try for various team depths with a constant ClusterPod.
    PerfTestUtils.printProfileHeader();
    ClusterPod referenceClusterPod = world.getClusterPodWithManyRoleBindings();
    List<MdsScope> scopes = referenceClusterPod.getOneClusterOfEachType().stream()
            .map(ClusterPod.Cluster::getScope)
            .collect(Collectors.toList());
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    for (Team team : teams) {
      List<String> teamPrincipals = getUsersFromTeamAsKafkaPrincipalStrings(team);
      List<Object> argList = new ArrayList<>();
      for (MdsScope scope : scopes) {
        for (String principal : teamPrincipals) {
          argList.add(new InputConverter(principal, scope));
        }
      }
      profileApi(apiCall, argList, String.format("Team at level %d", team.getLevel()));
    }
  }

  @Test(enabled = false)
  public void testGetGuidelines() throws IOException {
    // Manually look up unique "Create" conditions on some resource types.
    Map<String, String> resourceToOperationMap =
            ImmutableMap.<String, String>builder()
                    .put("Topic", "Create")
                    .put("Group", "Create")
                    .put("TransactionalId", "Create")
                    .put("Connector", "Create")
                    .put("Subject", "Create")
                    .build();

    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private String resourceType;
      private String principalStr;
      private String operation;
      private MdsScope scope;
      InputConverter(String resourceType, String principalStr, String operation, MdsScope scope) {
        this.resourceType = resourceType;
        this.principalStr = principalStr;
        this.operation = operation;
        this.scope = scope;
      }
      @Override public String toString() {
        return String.format("reourceType: %s, principal: %s, operation: %s, scope: %s", resourceType, principalStr, operation, scope.toString());
      }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getGuidelines(((InputConverter) x).resourceType, ((InputConverter) x).principalStr, ((InputConverter) x).operation, ((InputConverter) x).scope).execute();

    // Try for all resource types in local branch of the tree.
    PerfTestUtils.printProfileHeader();
    List<String> users = getReferenceUsers();
    ClusterPod referenceClusterPod = world.getClusterPodWithManyRoleBindings();
    for (ClusterPod.Cluster cluster : referenceClusterPod.getOneClusterOfEachType()) {
      ClusterPod.ResourceBucket resourceBucket = cluster.getResourceBuckets().get(0);
      for (String resourceType : resourceBucket.getResourceTypes()) {
        List<Object> argList = new ArrayList<>();
        for (String user : users) {
          argList.add(new InputConverter(resourceType, user, resourceToOperationMap.get(resourceType), cluster.getScope()));
        }
        profileApi(apiCall, argList, String.format("Resource Type: %s", resourceType));
      }
    }

    // Try for various team depths with a constant ClusterPod, ResourceBucket and Cluster (and hence Scope).
    PerfTestUtils.printProfileHeader();
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    for (Team team : teams) {
      List<String> teamUsers = getUsersFromTeamAsKafkaPrincipalStrings(team);
      // The cluster and bucket do not depend on team, so every run uses the same scope and
      // resource types.
      ClusterPod.Cluster cluster = referenceClusterPod.getClusters().get(0);
      ClusterPod.ResourceBucket resourceBucket = cluster.getResourceBuckets().get(0);
      List<Object> argList = new ArrayList<>();
      for (String resourceType : resourceBucket.getResourceTypes()) {
        for (String user : teamUsers) {
          argList.add(new InputConverter(resourceType, user, resourceToOperationMap.get(resourceType), cluster.getScope()));
        }
      }
      profileApi(apiCall, argList, String.format("Team at level %d", team.getLevel()));
    }

    // Try for various ClusterPods, using the first cluster of each.
    PerfTestUtils.printProfileHeader();
    List<String> referenceUsers = getReferenceUsers();
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    for (ClusterPod clusterPod : clusterPods) {
      ClusterPod.Cluster cluster = clusterPod.getClusters().get(0);
      ClusterPod.ResourceBucket resourceBucket = cluster.getResourceBuckets().get(0);
      List<Object> argList = new ArrayList<>();
      for (String resourceType : resourceBucket.getResourceTypes()) {
        for (String user : referenceUsers) {
          argList.add(new InputConverter(resourceType, user, resourceToOperationMap.get(resourceType), cluster.getScope()));
        }
      }
      profileApi(apiCall, argList, String.format("ClusterPod at level %d", clusterPod.getOwnerTeam().getLevel()));
    }
  }

  @Test(enabled = false)
  public void testRolebindingsForKnownClusters() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private String principalStr;
      private ClusterType clusterType;
      InputConverter(String principalStr, ClusterType clusterType) {
        this.principalStr = principalStr;
        this.clusterType = clusterType;
      }
      @Override public String toString() { return String.format("principal: %s, clusterType: %s", principalStr, clusterType); }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.rolebindingsForKnownClusters(((InputConverter)x).principalStr, ((InputConverter)x).clusterType).execute();

    // Get cluster-type-wise role bindings for users in every level.
    // Try for various team depths across all cluster types.
    PerfTestUtils.printProfileHeader();
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    for (Team team : teams) {
      List<String> principals = getUsersFromTeamAsKafkaPrincipalStrings(team);
      List<Object> argList = new ArrayList<>();
      // Every ClusterType is queried here, NOT_SPECIFIED included. The per-type block below skips
      // it.
      for (ClusterType clusterType : ClusterType.values()) {
        for (String principal : principals) {
          argList.add(new InputConverter(principal, clusterType));
        }
      }
      profileApi(apiCall, argList, String.format("Team at level %d", team.getLevel()));
    }

    // Try for various cluster types
    PerfTestUtils.printProfileHeader();
    List<String> principals = getReferenceUsers();
    for (ClusterType clusterType : ClusterType.values()) {
      // NOT_SPECIFIED is left out only in this block.
      if (clusterType == ClusterType.NOT_SPECIFIED) {
        continue;
      }
      List<Object> argList = new ArrayList<>();
      for (String principal : principals) {
        argList.add(new InputConverter(principal, clusterType));
      }
      profileApi(apiCall, argList, String.format("Cluster Type: %s", clusterType));
    }
  }

  @Test(enabled = false)
  public void testRolebindingsForFullyQualifiedCluster() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private String principalStr;
      private MdsScope scope;
      InputConverter(String principalStr, MdsScope scope) {
        this.principalStr = principalStr;
        this.scope = scope;
      }
      @Override public String toString() { return String.format("principal: %s, scope: %s", principalStr, scope.toString()); }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.rolebindingsForPrincipalInScope(((InputConverter)x).principalStr, ((InputConverter)x).scope).execute();

    // Try for various users at all levels and all cluster types within a cluster pod.
    PerfTestUtils.printProfileHeader();
    ClusterPod referenceClusterPod = world.getClusterPodWithManyRoleBindings();
    List<MdsScope> scopes = referenceClusterPod.getOneClusterOfEachType().stream()
            .map(ClusterPod.Cluster::getScope)
            .collect(Collectors.toList());
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    for (Team team : teams) {
      List<String> principals = getUsersFromTeamAsKafkaPrincipalStrings(team);
      List<Object> argList = new ArrayList<>();
      for (MdsScope scope : scopes) {
        for (String principal : principals) {
          argList.add(new InputConverter(principal, scope));
        }
      }
      profileApi(apiCall, argList, String.format("Team at level %d", team.getLevel()));
    }

    // Try for various scopes all levels and all cluster types within a cluster pod.
    PerfTestUtils.printProfileHeader();
    List<String> principals = getReferenceUsers();
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    for (ClusterPod clusterPod : clusterPods) {
      List<MdsScope> podScopes = clusterPod.getOneClusterOfEachType().stream()
              .map(ClusterPod.Cluster::getScope)
              .collect(Collectors.toList());
      List<Object> argList = new ArrayList<>();
      for (MdsScope scope : podScopes) {
        for (String principal : principals) {
          argList.add(new InputConverter(principal, scope));
        }
      }
      profileApi(apiCall, argList, String.format("ClusterPod at level %d", clusterPod.getOwnerTeam().getLevel()));
    }
  }

  @Test(enabled = false)
  public void testGetManagedClustersForPrincipal() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private KafkaPrincipal principal;
      private ClusterType clusterType;

      InputConverter(String principal, ClusterType clusterType) {
        // The principal string is parsed while argList is built. A string without a "Type:" prefix
        // throws here, before profiling starts.
        this.principal = SecurityUtils.parseKafkaPrincipal(principal);
        this.clusterType = clusterType;
      }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getManagedClustersForPrincipal(((InputConverter)x).principal, ((InputConverter)x).clusterType).execute();

    // Try for various team depths and cluster types.
    PerfTestUtils.printProfileHeader();
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    for (Team team : teams) {
      List<String> principals = getUsersFromTeamAsKafkaPrincipalStrings(team);
      List<Object> argList = new ArrayList<>();
      // All ClusterType values are used in both blocks of this test, NOT_SPECIFIED included.
      for (ClusterType clusterType : ClusterType.values()) {
        for (String principal : principals) {
          argList.add(new InputConverter(principal, clusterType));
        }
      }
      profileApi(apiCall, argList, String.format("Team at level %d", team.getLevel()));
    }

    // Try for various users with a set cluster type.
    PerfTestUtils.printProfileHeader();
    List<String> principals = getReferenceUsers();
    for (ClusterType clusterType : ClusterType.values()) {
      List<Object> argList = new ArrayList<>();
      for (String principal : principals) {
        argList.add(new InputConverter(principal, clusterType));
      }
      profileApi(apiCall, argList, String.format("Cluster Type: %s", clusterType));
    }
  }

  @Test(enabled = false)
  public void testGetManagedResourcesForPrincipal() throws IOException {
    PerfTestUtils.printTestName();

    // Helper class
    // This allows the function call inside the loop to be one-liner.
    class InputConverter {
      private KafkaPrincipal principal;
      private String resourceType;
      private MdsScope scope;
      InputConverter(String principal, String resourceType, MdsScope scope) {
        this.principal = SecurityUtils.parseKafkaPrincipal(principal);
        this.resourceType = resourceType;
        this.scope = scope;
      }
      @Override public String toString() { return String.format("principal: %s, resourceType: %s, scope: %s", principal, resourceType, scope.toString()); }
    }

    PerfTestUtils.ProfilableApiCall apiCall = (x) -> brokerUserClient.getManagedResourcesForPrincipal(((InputConverter)x).principal, ((InputConverter)x).resourceType, ((InputConverter)x).scope).execute();

    // Try for various resource types, from your local branch of the tree.
    PerfTestUtils.printProfileHeader();
    List<String> users = getReferenceUsers();
    ClusterPod clusterPod = world.getClusterPodWithManyRoleBindings();
    for (ClusterPod.Cluster cluster : clusterPod.getOneClusterOfEachType()) {
      ClusterPod.ResourceBucket resourceBucket = cluster.getResourceBuckets().get(0);
      for (String resourceType : resourceBucket.getResourceTypes()) {
        List<Object> argList = new ArrayList<>();
        for (String user : users) {
          argList.add(new InputConverter(user, resourceType, cluster.getScope()));
        }
        profileApi(apiCall, argList, String.format("Resource Type: %s", resourceType));
      }
    }

    // Try for various team depths with a constant ClusterPod.
    PerfTestUtils.printProfileHeader();
    ClusterPod referenceClusterPod = world.getClusterPodWithManyRoleBindings();
    List<Team> teams = world.getTeamsIncreasingOrderOfRoleBindings();
    for (Team team : teams) {
      // The cluster and bucket do not depend on team, so only the principals change between runs.
      ClusterPod.Cluster cluster = referenceClusterPod.getClusters().get(0);
      ClusterPod.ResourceBucket resourceBucket = cluster.getResourceBuckets().get(0);
      List<String> teamUsers = getUsersFromTeamAsKafkaPrincipalStrings(team);
      List<Object> argList = new ArrayList<>();
      for (String resourceType : resourceBucket.getResourceTypes()) {
        for (String user : teamUsers) {
          argList.add(new InputConverter(user, resourceType, cluster.getScope()));
        }
      }
      profileApi(apiCall, argList, String.format("Team at level %d", team.getLevel()));
    }

    // Try for various cluster pods, using the first cluster of each.
    PerfTestUtils.printProfileHeader();
    List<String> referenceUsers = getReferenceUsers();
    List<ClusterPod> clusterPods = world.getClusterPodsIncreasingOrderOfRoleBindings();
    for (ClusterPod podAtLevel : clusterPods) {
      ClusterPod.Cluster cluster = podAtLevel.getClusters().get(0);
      ClusterPod.ResourceBucket resourceBucket = cluster.getResourceBuckets().get(0);
      List<Object> argList = new ArrayList<>();
      for (String resourceType : resourceBucket.getResourceTypes()) {
        for (String user : referenceUsers) {
          argList.add(new InputConverter(user, resourceType, cluster.getScope()));
        }
      }
      profileApi(apiCall, argList, String.format("ClusterPod at level %d", podAtLevel.getOwnerTeam().getLevel()));
    }
  }


  // Helper methods

  private int getNumRoleBindings(RoleBindingTemplate.Grantee grantee) {
    // A null map means the grantee has no bindings, so the count is 0.
    Map<World.Role, List<RoleBindingTemplate.Grantable>> roleListMap = world.roleBindingStore.getRoleBindingsForPrincipal(grantee);
    if (roleListMap == null) {
      return 0;
    }
    // Resources are counted once even when bound under several roles. For example, DeveloperRead →
    // [a, b] and ResourceOwner → [b] gives 2.
    return (int)roleListMap.values().stream()
            .flatMap(Collection::stream)
            .distinct()
            .count();
  }

  private int getNumRoleBindings(RoleBindingTemplate.Grantable grantable) {
    // A null map means the resource has no bindings, so the count is 0.
    Map<World.Role, List<RoleBindingTemplate.Grantee>> roleListMap = world.roleBindingStore.getRoleBindingsOnResource(grantable);
    if (roleListMap == null) {
      return 0;
    }
    // Grantees are counted once even when they hold several roles on the resource.
    return (int)roleListMap.values().stream()
            .flatMap(Collection::stream)
            .distinct()
            .count();
  }

  private void waitForClusterToBoot() {
    // The username is also the password.
    final V1RbacRestApi userClient =
            V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, BROKER_USER, BROKER_USER);

    // Keep running an arbitrary API call until MDS accepts our user and responds.
    // We need this to happen before any API calls from the tests.
    Awaitility.given().ignoreException(ConnectException.class)
            .await().atMost(25, TimeUnit.SECONDS).untilAsserted(() -> {
      // Connection refusals and any non-200 status are retried. After 25 seconds the assertion
      // fails with this message.
      AssertJUnit.assertEquals("MDS/Kafka didn't start in time.", 200, userClient.getRoleNames().execute().code());
    });
  }

  private V1RbacRestApi getApiClientForNewUser(String user) {
    // Build a client for the user.
    V1RbacRestApi userClient =
            V1RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user, user);

    // Keep running an arbitrary API call until LDAP propagates the new user to MDS and the user
    // is allowed to query role names.
    // We need this to happen before any API calls from the tests.
    Awaitility.given().ignoreException(ConnectException.class)
            .await().atMost(25, TimeUnit.SECONDS).untilAsserted(() -> {
      // The user must both authenticate and be allowed to read role names before this passes.
      // Otherwise it times out after 25 seconds.
      AssertJUnit.assertEquals("New user didn't propagate to MDS in time.", 200, userClient.getRoleNames().execute().code());
    });

    return userClient;
  }

  private void profileApi(PerfTestUtils.ProfilableApiCall apiCall, List<Object> argList, String label) throws IOException {
    // Every test goes through here, so PRINT_OUTPUT and DRY_RUN are applied uniformly.
    PerfTestUtils.profileApi(apiCall, argList, label, PRINT_OUTPUT, DRY_RUN);
  }

  private static List<String> getUsersFromTeamAsKafkaPrincipalStrings(Team team) {
    // Turns bare user names into Kafka principal strings, for example "alice" becomes
    // "User:alice".
    return team.getUsers().stream().map((user) -> "User:" + user).collect(Collectors.toList());
  }

  /**
   * Get the reference set of users for many of the tests.
   *
   * @return A list of users from a single preset team.
   */
  private List<String> getReferenceUsers() {
    // Every test that uses reference users queries this one team, so results from different tests
    // compare the same principals.
    Team team = world.getTeamWithManyRoleBindings();
    return getUsersFromTeamAsKafkaPrincipalStrings(team);
  }


}
