/*
 * Runs authorization performance tests against a metadata server (MDS), either an external one
 * reached with a bearer token or a local Kafka metadata cluster started here, optionally backed by
 * a Postgres auth store. Subclasses build rbacModel and hand it startControlPlaneMDS and
 * addRoleForPrincipals as callbacks. Both callbacks use brokerUserClient, so startControlPlaneMDS
 * must set that client before roles are added or any test runs. Each test turns the teams at one
 * level into authorize requests, repeats and shuffles them, and times them with
 * PerfTestUtils.profileApi. tearDown stops the local cluster if one was started.
 */
package io.confluent.rbac.cloud.controlplane;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacperf.utils.PerfTestUtils;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.ConnectException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.awaitility.Awaitility;
import org.junit.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;

public class CloudRbacPerfTestBase {
  /**
   * Both flags are passed unchanged to PerfTestUtils.profileApi as its print-output and dry-run
   * arguments.
   */
  private static final boolean PRINT_OUTPUT = false;
  private static final boolean DRY_RUN = false;

  /**
   * These resource types and operations are the targets of the single Action in each profiled
   * authorize request.
   */
  private static final ResourceType CLOUD_CLUSTER_RESOURCE_TYPE =
      new ResourceType("CloudCluster");
  private static final ResourceType ENVIRONMENT_RESOURCE_TYPE =
      new ResourceType("Environment");
  private static final ResourceType ORGANIZATION_RESOURCE_TYPE =
      new ResourceType("Organization");
  private static final Operation DESCRIBE_OPERATION =
      new Operation("Describe");
  private static final Operation DELETE_OPERATION =
      new Operation("Delete");
  private static final Operation CREATE_ENVIRONMENT_OPERATION =
      new Operation("CreateEnvironment");
  private static final Operation DESCRIBE_ACCESS_OPERATION =
      new Operation("DescribeAccess");

  /**
   * Set by startControlPlaneMDS in both the external and local branches and null before that;
   * every role assignment, boot check and profiled authorize call goes through it.
   */
  protected V2RbacRestApi brokerUserClient;
  /**
   * Assigned by a subclass setup or by setCloudRbacModel; testResourceAccessAtLevel reads teams
   * from it, so it must be set before any test runs.
   */
  protected CloudRbacModel rbacModel;

  /**
   * Stays null when an external MDS is used, which is why tearDown checks it before shutting down.
   */
  private RbacClusters rbacClusters;
  /**
   * Zero until initializeRbacClusters looks it up, so getApiClientForUser only yields a usable
   * client after a local cluster has started.
   */
  private int actualMdsPort;

  /**
   * Chooses an external MDS or a local cluster from clusterProps and wraps any checked failure in
   * a RuntimeException, so callers need not declare checked exceptions.
   */
  protected void startControlPlaneMDS(List<String> users, CloudRbacModel.ClusterProps clusterProps) {
    try {
      if (clusterProps.useExternalMds) {
        brokerUserClient = getApiClientForToken(clusterProps.externalMdsHost, clusterProps.externalMdsPort, clusterProps.adminUserToken);
      } else {
        initializeRbacClusters(users, clusterProps);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The order matters: the port must be looked up before the boot wait polls it, and the broker
   * client is built only after MDS answers.
   */
  private void initializeRbacClusters(List<String> users, CloudRbacModel.ClusterProps clusterProps) throws Exception {
    RbacClusters.Config rbacConfig;
    if (clusterProps.useDBAuthStore) {
      rbacClusters = clusterWithDBAuthStore(users);
    } else {
      // Without the DB store, the cluster uses the topic-based config from cloudHashTopic as
      // built, with no overrides.
      rbacConfig = KafkaConfigTool.cloudHashTopic(CloudRbacModel.BROKER_USER, users);
      rbacClusters = new RbacClusters(rbacConfig);
    }
    actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);

    waitForClusterToBoot();

    brokerUserClient = getApiClientForUser(CloudRbacModel.BROKER_USER);
  }

  /**
   * Starts from the same topic config, then overrides the metadata broker to the CC API flavor,
   * the multi-tenant authorizer and the MULTI_TENANT plus DB rule providers. It caps the DB auth
   * cache at 1000 entries with a 10000 ms TTL and points the broker at a fresh Postgres test bed.
   * It also assigns the rbacClusters field before returning it.
   */
  private RbacClusters clusterWithDBAuthStore(List<String> users) throws Exception {
    RbacClusters.Config rbacConfig = KafkaConfigTool.cloudHashTopic(CloudRbacModel.BROKER_USER, users);
    rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.api.flavor", "CC");
    rbacConfig.overrideMetadataBrokerConfig("authorizer.class.name",
        "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer");
    rbacConfig.overrideMetadataBrokerConfig("confluent.authorizer.access.rule.providers",
        "MULTI_TENANT,CC_CONTROL_PLANE_MDS_DB");
    rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.db.auth.cache.max.size",
        "1000");
    rbacConfig.overrideMetadataBrokerConfig("confluent.metadata.server.db.auth.cache.ttl.ms",
        "10000");
    // Set database location for Kafka broker
    PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDb();
    System.out.println("DB started at url=" + postgresDbTestBed.getDbUrl() + " with user="
        + postgresDbTestBed.getDbUser());
    KafkaConfigTool.applyCloudDbConfig(rbacConfig, postgresDbTestBed);

    // Build metadata cluster only
    rbacClusters = new RbacClusters(rbacConfig, false);
    // Startup is given 30 seconds; the caller then waits up to 25 more seconds for the REST
    // endpoint.
    rbacClusters.startMetadataCluster(Duration.ofSeconds(30));

    return rbacClusters;

  }

  /**
   * Passes the user name twice to the factory and targets the local advertised host, so it cannot
   * be used for an external MDS.
   */
  protected V2RbacRestApi getApiClientForUser(String user) {
    return V2RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user, user);
  }

  protected V2RbacRestApi getApiClientForToken(String mdsHost, int port, String bearerToken) {
    return V2RbacRetrofitFactory
        .buildWithToken(mdsHost, port, bearerToken);
  }

  /**
   * Polls getRoleNames as the broker user until it returns HTTP 200, for at most 25 seconds.
   * ConnectException is ignored while the port is not yet listening, failed assertions are
   * retried, and a timeout fails setup.
   */
  private void waitForClusterToBoot() {
    V2RbacRestApi userClient = V2RbacRetrofitFactory
        .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, CloudRbacModel.BROKER_USER, CloudRbacModel.BROKER_USER);
    Awaitility.given()
        .ignoreException(ConnectException.class)
        .await()
        .atMost(25, TimeUnit.SECONDS)
        .untilAsserted(
            () -> AssertJUnit.assertEquals(
                "MDS/Kafka didn't start in time.",
                200,
                userClient.getRoleNames().execute().code()
            ));
  }

  /**
   * Binds the bucket's role at the given scope to each user, using the same "User:" principal form
   * as the authorize requests. A failed response raises AssertionError, which is an Error and so
   * is not caught by the Exception handler here.
   */
  protected void addRoleForPrincipals(Team.UserBucket userBucket, MdsScope scope) {
    try {
      for (String user : userBucket.getUsers()) {
        String principal = String.format("User:%s", user);
        // assigning roles to the userBucket
        Response response = brokerUserClient.addClusterRoleForPrincipal(
            principal, userBucket.getRole().toString(), scope).execute();
        Assert.assertTrue(response.isSuccessful());
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Profiles Describe on CloudCluster three times, for teams at cluster, environment and
   * organization level, each time over the subtree scopes that carry CloudClusterAdmin.
   */
  @Test
  public void testClusterGrantedAccess() throws IOException {
    PerfTestUtils.printTestName();
    PerfTestUtils.printProfileHeader();
    testResourceAccessAtLevel(CloudRbacModel.Level.CLOUDCLUSTER, CloudRbacModel.Role.CloudClusterAdmin,
        CLOUD_CLUSTER_RESOURCE_TYPE, DESCRIBE_OPERATION, false);
    testResourceAccessAtLevel(CloudRbacModel.Level.ENVIRONMENT, CloudRbacModel.Role.CloudClusterAdmin,
        CLOUD_CLUSTER_RESOURCE_TYPE, DESCRIBE_OPERATION, false);
    testResourceAccessAtLevel(CloudRbacModel.Level.ORGANIZATION, CloudRbacModel.Role.CloudClusterAdmin,
       CLOUD_CLUSTER_RESOURCE_TYPE, DESCRIBE_OPERATION, false);
  }

  @Test
  public void testEnvironmentGrantedAccess() throws IOException {
    PerfTestUtils.printTestName();
    PerfTestUtils.printProfileHeader();
    testResourceAccessAtLevel(CloudRbacModel.Level.ENVIRONMENT, CloudRbacModel.Role.EnvironmentAdmin,
        ENVIRONMENT_RESOURCE_TYPE, DELETE_OPERATION, false);
    testResourceAccessAtLevel(CloudRbacModel.Level.ORGANIZATION, CloudRbacModel.Role.EnvironmentAdmin,
        ENVIRONMENT_RESOURCE_TYPE, DELETE_OPERATION, false);
  }

  @Test
  public void testOrganizationGrantedAccess() throws IOException {
    PerfTestUtils.printTestName();
    PerfTestUtils.printProfileHeader();
    testResourceAccessAtLevel(CloudRbacModel.Level.ORGANIZATION, CloudRbacModel.Role.OrganizationAdmin,
        ORGANIZATION_RESOURCE_TYPE, CREATE_ENVIRONMENT_OPERATION, false);
  }

  @Test
  public void testRootLevelGrantedAccess() throws IOException {
    PerfTestUtils.printTestName();
    PerfTestUtils.printProfileHeader();
    testResourceAccessAtLevel(CloudRbacModel.Level.ROOT,
        CloudRbacModel.Role.CCloudRoleBindingAdmin,
        ORGANIZATION_RESOURCE_TYPE, DESCRIBE_ACCESS_OPERATION, false);
  }

  /**
   * Passes true for testDenyAccess, and pairs each level with the role owned at that level instead
   * of always using CloudClusterAdmin.
   */
  @Test
  public void testClusterDenyAccess() throws IOException {
    PerfTestUtils.printTestName();
    PerfTestUtils.printProfileHeader();
    testResourceAccessAtLevel(CloudRbacModel.Level.CLOUDCLUSTER, CloudRbacModel.Role.CloudClusterAdmin,
        CLOUD_CLUSTER_RESOURCE_TYPE, DESCRIBE_OPERATION, true);
    testResourceAccessAtLevel(CloudRbacModel.Level.ENVIRONMENT, CloudRbacModel.Role.EnvironmentAdmin,
        CLOUD_CLUSTER_RESOURCE_TYPE, DESCRIBE_OPERATION, true);
    testResourceAccessAtLevel(CloudRbacModel.Level.ORGANIZATION, CloudRbacModel.Role.OrganizationAdmin,
        CLOUD_CLUSTER_RESOURCE_TYPE, DESCRIBE_OPERATION, true);
  }

  /**
   * Builds one request per principal and subtree scope for every team at the level, keeps the
   * first 10,000 in team order, and repeats each 10 times, so a run makes at most 100,000 calls.
   * For example, 4 teams of 2 users with 3 scopes each give 24 inputs and 240 calls. The resource
   * name is a random UUID per input, but each repeat reuses the same input object and so the same
   * name.
   */
  private void testResourceAccessAtLevel(CloudRbacModel.Level level, CloudRbacModel.Role useScopeAtRole,
                                         ResourceType resourceType, Operation operation,
                                         boolean testDenyAccess) throws IOException {
    // The cast holds because every element in the list given to profileApi is an
    // AuthorizeRequestInput.
    PerfTestUtils.ProfilableApiCall apiCall = (input) -> brokerUserClient
        .authorize(
            new AuthorizeRequest(((AuthorizeRequestInput) input).principal, ((AuthorizeRequestInput) input).actions))
        .execute();

    List<Team> teams = rbacModel.getAllTeamsAtLevel(level.levelCode);

    // one AuthorizeRequestInput per principal and scope
    List<Object> argList = new ArrayList<>();

    for (Team team : teams) {
      List<Scope> childScopes = team.getAllSubtreeScopesWithRole(useScopeAtRole, testDenyAccess);
      List<String> principals = getUsersFromTeamAsKafkaPrincipalStrings(team);
      for (String principal: principals) {
        for (Scope scope : childScopes) {
          List<Action> testActions = Collections.singletonList(
              new Action(scope, resourceType, UUID.randomUUID().toString(), operation));
          argList.add(new AuthorizeRequestInput(principal, testActions));
        }
      }
    }
    // The cap is applied before duplication, which bounds the run size however large the model is.
    List<Object> top10k = argList
            .stream()
            .limit(10_000)
            .collect(Collectors.toList());
    List<Object> duplicatesArgs = new ArrayList<>();
    // duplicate each entry 10 times
    for(Object member: top10k) {
      for (int i = 0; i < 10; i++) {
        duplicatesArgs.add(member);
      }
    }
    // Shuffling spreads the ten copies of each request across the run instead of sending them back
    // to back.
    Collections.shuffle(duplicatesArgs);

    PerfTestUtils.profileApi(apiCall, duplicatesArgs, level.toString() + " Scope", PRINT_OUTPUT, DRY_RUN);
  }

  /**
   * Uses the same "User:" prefix as addRoleForPrincipals, so the principals tested are exactly the
   * ones given roles.
   */
  private static List<String> getUsersFromTeamAsKafkaPrincipalStrings(Team team) {
    return team.getUsers().stream().map((user) -> "User:"+user).collect(Collectors.toList());
  }


  /**
   * Exceptions during shutdown are printed and swallowed, so teardown never fails the test class.
   */
  @AfterClass
  public void tearDown() {
    try {
      if (rbacClusters != null) {
        rbacClusters.shutdown();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void setCloudRbacModel(CloudRbacModel rbacModel) {
    this.rbacModel = rbacModel;
  }

  /**
   * Holds one principal and its actions for a single authorize call; toString gives "principal,
   * actions".
   */
  private static class AuthorizeRequestInput {
    private final String principal;
    private final List<Action> actions;

    private AuthorizeRequestInput(String principal,
                          List<Action> actions) {
      this.principal = principal;
      this.actions = actions;
    }

    @Override
    public String toString() {
      return String.format("%s, %s", this.principal, this.actions);
    }
  }
}
