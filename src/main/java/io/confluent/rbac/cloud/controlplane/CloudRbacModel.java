package io.confluent.rbac.cloud.controlplane;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbac.cloud.controlplane.Team.UserBucket;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import utils.MdsTestUtil;

/**
 * RBAC model for CC that will create a hierarchy of `teams` or metadata clusters. Each team will
 * have a list of users and these teams get role bindings on their own metadata cluster scope.
 * 
 * <p>
 * The model has "Role" concept to refer to role of the user. Each metadata cluster in the Org
 * tree is assigned a team depending on its level. The team has users with resources they have
 * access.
 * 
 * <p>
 * Following is the relation.
 * 
 * <pre>
 * Level <-> Role <-> metadata cluster <-> Team
 *   0 <-> CCloudRoleBindingAdmin <-> root metadata cluster <-> root team(it is even not a team)
 *   1 <-> OrganizationAdmin <-> metadata cluster within each org <-> team within each org
 *   2 <-> EnvironmentAdmin <-> metadata cluster within each env <-> team within each env
 *   3 <-> CloudClusterAdmin <-> metadata cluster within each cloud-cluster <-> team within each cc
 * </pre>
 * 
 * <p>
 * Create a team with role for every metadata cluster in the Org tree and add users to the team
 * with role. The sizing of the model depends on 3 variables.
 * 
 * <p>
 * <i>THIS IS NOT THREAD SAFE</i>
 *
 */
public class CloudRbacModel {

  /**
   * Set this as broker user.
   */
  public static final String BROKER_USER = "flowserviceadmin";

  private final int noOfOrgs;
  private final int noOfEnvPerOrg;
  private final int noOfCloudClusterPerEnv;

  public static enum Level {
    ROOT(0), ORGANIZATION(1), ENVIRONMENT(2), CLOUDCLUSTER(3);
    public final int levelCode;

    private Level(int levelCode) {
      this.levelCode = levelCode;
    }
  }

  /**
   * The enums need to be in the order of metadata cluster tree depth
   */
  public static enum Role {
    CCloudRoleBindingAdmin, OrganizationAdmin, EnvironmentAdmin, CloudClusterAdmin;
  }
  
  public final Map<Role, Integer> userCountPerRole;

  private Team rootLevelTeam;
  private final Map<Integer, List<Team>> teamsAtLevel = new HashMap<>();

  private BiConsumer<List<String>, ClusterProps> clusterInitializer;
  private BiConsumer<UserBucket, MdsScope> roleCreator;
  
  public ClusterProps clusterProps;

  public CloudRbacModel(int noOfOrgs, int noOfEnvPerOrg, int noOfCloudClusterPerEnv,
      Map<Role, Integer> userCountPerRole) {
    this.noOfOrgs = noOfOrgs;
    this.noOfEnvPerOrg = noOfEnvPerOrg;
    this.noOfCloudClusterPerEnv = noOfCloudClusterPerEnv;
    this.userCountPerRole = userCountPerRole;
  }

  /**
   * Order matters: teams, and so users, must exist before the user list is built, and the cluster
   * initializer receives every user before any role binding is created. clusterProps,
   * clusterInitializer and roleCreator must all be set first.
   */
  public void initialize() throws Exception {
    createTeams();
    List<String> users = getAllUsers();
    // getAllUsers returns a new ArrayList, so appending is allowed. With exactly one root admin,
    // that user is already BROKER_USER, so the name then appears twice.
    users.add(BROKER_USER);
    clusterInitializer.accept(users, clusterProps);
    addClusterRoleBindings();
  }

  private void createTeams() throws Exception {
    // Checked before any team exists. Each userCountPerRole.get result is unboxed to int, so every
    // Role needs an entry or a NullPointerException is thrown.
    if (noOfOrgs <= 0 || noOfEnvPerOrg <= 0 || noOfCloudClusterPerEnv <= 0) {
      throw new Exception(" noOfOrgs, noOfEnvPerOrg and noOfCloudClusterPerEnv must be > 0.");
    }
    // 1. Create fake root metadata cluster
    rootLevelTeam = new Team("Root", null, Scope.ROOT_SCOPE, Scope.ROOT_SCOPE,
        Role.CCloudRoleBindingAdmin, userCountPerRole.get(Role.CCloudRoleBindingAdmin));
    // Level 0 holds only the root team, in an immutable list.
    teamsAtLevel.put(Level.ROOT.levelCode, Collections.singletonList(rootLevelTeam));
    // 2. Create metadata cluster at top level (Organization)
    initTeamsAtLevel(Level.ORGANIZATION, noOfOrgs, "Org", "organization",
        Role.OrganizationAdmin, userCountPerRole.get(Role.OrganizationAdmin));
    // 3. Create metadata cluster at second level (each Org will have these)
    initTeamsAtLevel(Level.ENVIRONMENT, noOfEnvPerOrg, "Env", "environment",
        Role.EnvironmentAdmin, userCountPerRole.get(Role.EnvironmentAdmin));
    // 4. Create metadata cluster at third level (each env will have these)
    initTeamsAtLevel(Level.CLOUDCLUSTER, noOfCloudClusterPerEnv, "CC", "cloud-cluster",
        Role.CloudClusterAdmin, userCountPerRole.get(Role.CloudClusterAdmin));
  }

  /**
   * Initialize teams at given level, creating noOfTeams children under every team of the parent
   * level.
   */
  private void initTeamsAtLevel(Level level, int noOfTeams, String namePrefix, String pathType,
      Role role, int userCount) {
    // The parent level must already be stored, so levels are built in increasing order;
    // ORGANIZATION reads the root list.
    List<Team> teamsAtParentLevel = teamsAtLevel.get(level.levelCode - 1);
    List<Team> teamsAtCurrentLevel = new ArrayList<>();
    for (Team parent : teamsAtParentLevel) {
      for (int i = 0; i < noOfTeams; i++) {
        // Example: under Org01, i = 3 gives the parent path plus "environment=Env03" and an error
        // scope ending "environment=Dummy-Env03". %02d pads to two digits; 100 or more just gets
        // wider.
        String name = String.format("%s%02d", namePrefix, i);
        String pathElement = pathType + "=" + name;
        Scope scope = childScope(parent.getScope(), pathElement);
        // The reassigned name is the one the team keeps, so team and user names carry the Dummy-
        // prefix.
        name = String.format("%s%02d", "Dummy-" + namePrefix, i);
        pathElement = pathType + "=" + name;
        Scope errorScope = childScope(parent.getScope(), pathElement);
        Team newTeam = new Team(name, parent, scope, errorScope, role, userCount);
        teamsAtCurrentLevel.add(newTeam);
      }
    }
    teamsAtLevel.put(level.levelCode, teamsAtCurrentLevel);
  }

  /**
   * Copies the parent path and appends one element; the parent scope is left unchanged and the
   * child has no clusters.
   */
  public static Scope childScope(final Scope parent, final String pathElement) {
    List<String> path = new ArrayList<>(parent.path());
    path.add(pathElement);
    return new Scope(path, Collections.emptyMap());
  }

  public void setClusterInitializer(
      BiConsumer<List<String>, ClusterProps> clusterInitializer) {
    this.clusterInitializer = clusterInitializer;
  }

  private void addClusterRoleBindings() throws Exception {
    System.out.println("Stared creating Role bindings");
    AtomicInteger count = new AtomicInteger(0);
    // Up to 50 tasks call roleCreator at once, so it must tolerate concurrent calls; count is
    // atomic for the same reason. A task that fails makes initialize() throw.
    ExecutorService executor = Executors.newFixedThreadPool(50);
    List<Future<?>> tasks = new ArrayList<>();
    for (Team team : getAllTeams()) {
      // With the DB auth store the root CCloudRoleBindingAdmin team gets no bindings here.
      if (clusterProps.useDBAuthStore && team.getRole() == Role.CCloudRoleBindingAdmin) {
        continue;
      }
      tasks.add(executor.submit(() -> {
        roleCreator.accept(team.getUserBucket(), new MdsScope(team.getScope()));
        // One binding is counted per user of the team's bucket.
        count.addAndGet(team.getUserBucket().getUsers().size());
      }));
    }
    executor.shutdown();
    executor.awaitTermination(1, TimeUnit.DAYS);
    for (Future<?> task : tasks) {
      task.get();
    }
    System.out.println("Number of Role bindings :" + count);
  }

  /**
   * Depth-first walk that uses the list as a stack.
   */
  public List<String> getAllUsers() {
    List<String> users = new ArrayList<>();
    List<Team> stack = new ArrayList<>();
    stack.add(rootLevelTeam);
    while (!stack.isEmpty()) {
      Team team = stack.remove(stack.size() - 1);
      users.addAll(team.getUsers());
      stack.addAll(team.getChildren());
    }
    return users;
  }

  /**
   * Team order follows HashMap iteration over the levels and is not guaranteed to be level order.
   */
  public List<Team> getAllTeams() {
    return teamsAtLevel.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
  }

  /**
   * Returns the stored list itself, or null for a level with no teams.
   */
  public List<Team> getAllTeamsAtLevel(int level) {
    return teamsAtLevel.get(level);
  }

  public void setRoleCreator(BiConsumer<UserBucket, MdsScope> roleCreator) {
    this.roleCreator = roleCreator;
  }

  public int getTotalNumberOfOrganizations() {
    return this.noOfOrgs;
  }

  public int getTotalNumberOfEnvironments() {
    return this.noOfOrgs * this.noOfEnvPerOrg;
  }

  public int getTotalNumberOfCloudClusters() {
    // Int product, e.g. 10 orgs × 5 envs × 4 = 200 cloud clusters; very large sizes overflow.
    return this.noOfOrgs * this.noOfEnvPerOrg * this.noOfCloudClusterPerEnv;
  }
  
  private void setClusterProps(ClusterProps props) {
    this.clusterProps = props;
  }
  
  public static class Builder {

    /**
     * By default each team gets one user per role, which also makes the root user the broker user.
     */
    Map<Role, Integer> userCountPerRole = ImmutableMap.<Role, Integer> builder()
        .put(Role.CCloudRoleBindingAdmin, 1).put(Role.OrganizationAdmin, 1)
        .put(Role.EnvironmentAdmin, 1).put(Role.CloudClusterAdmin, 1).build();

    private int noOfOrgs;
    private int noOfEnvPerOrg;
    private int noOfCloudClusterPerEnv;

    private BiConsumer<List<String>, ClusterProps> clusterInitializer;
    private BiConsumer<UserBucket, MdsScope> roleCreator;
    
    private boolean useDBAuthStore;
    private boolean useExternalMds;
    private String externalMdsHost = MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
    private int externalMdsPort = 8090;
    private String adminUserToken;

    public static Builder withSize(int noOfOrgs, int noOfEnvPerOrg, int noOfCloudClusterPerEnv) {
      Builder builder = new Builder();
      builder.noOfOrgs = noOfOrgs;
      builder.noOfEnvPerOrg = noOfEnvPerOrg;
      builder.noOfCloudClusterPerEnv = noOfCloudClusterPerEnv;
      return builder;
    }

    public Builder withUserCountPerRole(Map<Role, Integer> userCountPerRole) {
      this.userCountPerRole = userCountPerRole;
      return this;
    }

    public Builder withClusterInitializer(
        BiConsumer<List<String>, ClusterProps> clusterInitializer) {
      this.clusterInitializer = clusterInitializer;
      return this;
    }

    public Builder withRoleCreator(BiConsumer<UserBucket, MdsScope> roleCreator) {
      this.roleCreator = roleCreator;
      return this;
    }
    
    public Builder useDBAuthStore() {
      this.useDBAuthStore = true;
      return this;
    }

    public Builder useExternalMds() {
      this.useExternalMds = true;
      return this;
    }

    public Builder externalMdsHost(String externalMdsHost) {
      this.externalMdsHost = externalMdsHost;
      return this;
    }

    public Builder externalMdsPort(int externalMdsPort) {
      this.externalMdsPort = externalMdsPort;
      return this;
    }

    public Builder adminUserToken(String adminUserToken) {
      this.adminUserToken = adminUserToken;
      return this;
    }

    /**
     * Builds and fully initializes the model, so teams, cluster and role bindings all exist on
     * return; sizes are validated only here.
     */
    public CloudRbacModel build() throws Exception {
      CloudRbacModel cc = new CloudRbacModel(noOfOrgs, noOfEnvPerOrg, noOfCloudClusterPerEnv,
          userCountPerRole);
      cc.setClusterInitializer(clusterInitializer);
      cc.setRoleCreator(roleCreator);
      ClusterProps clusterProps = new ClusterProps();
      clusterProps.useDBAuthStore = this.useDBAuthStore;
      clusterProps.useExternalMds = this.useExternalMds;
      clusterProps.externalMdsHost = this.externalMdsHost;
      clusterProps.externalMdsPort = this.externalMdsPort;
      clusterProps.adminUserToken = this.adminUserToken;
      cc.setClusterProps(clusterProps);
      cc.initialize();
      return cc;
    }
  }
  
  public static class ClusterProps {
    public boolean useDBAuthStore;
    public boolean useExternalMds;
    public String externalMdsHost;
    public int externalMdsPort;
    public String adminUserToken;
  }
}
