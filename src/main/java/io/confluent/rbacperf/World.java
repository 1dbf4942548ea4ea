/*
 * Builds an in-memory organisation of teams as a tree of fixed width and depth, and gives each
 * regular team a primary cluster pod. Each pod is also registered as a secondary pod of every
 * ancestor team, and only then does each team add its cluster role bindings to one shared
 * RoleBindingStore. A parentless "vendor" team and a parentless "restricted_pod" sit outside the
 * tree. Unless this is a dry run, initialize then writes teams, users and role-based groups to
 * LDAP and sends every stored role binding template through the MDS populator.
 */
package io.confluent.rbacperf;

import io.confluent.rbacapi.utils.ClusterType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Creates the entire world with all its teams, users, and clusters. Can also populate the LDAP and
 * MDS instances with the appropriate data.
 */
public class World {

  public enum Role {
    DeveloperRead,
    DeveloperWrite,
    DeveloperManage,
    ResourceOwner,
    SystemAdmin,
    ClusterAdmin,
    UserAdmin,
    Operator,
    SecurityAdmin
  }

  /**
   * Per-role user counts handed unchanged to every team, including the vendor team.
   */
  Map<Role, Integer> userCountPerRole;
  /**
   * Map of cluster type to the number of clusters of that type in each pod
   */
  Map<ClusterType, Integer> clustersPerPod;
  private Map<String, Integer> resourceTypesPerBucket;
  private int resourceBucketsPerCluster;
  private int width;
  private int depth;

  private LdapPopulator ldapPopulator;
  private MdsPopulator mdsPopulator;
  private boolean dryRun;
  private Team orgRoot;
  private Team vendor;

  /**
   * Map from level to teams at that level
   */
  private Map<Integer, List<Team>> teamsAtLevel;
  private List<ClusterPod> clusterPods;
  /**
   * This cluster pod is modeled as having no access (no role bindings) from any of the teams.
   */
  private ClusterPod specialClusterPodWithRestrictedAccess;
  /**
   * Global store of role bindings.
   */
  RoleBindingStore roleBindingStore;
  /**
   * Prefixes for child team names, indexed by the parent's level: children of the root are
   * "country00", "country01" and so on, and their children are "state00" and so on.
   */
  private static List<String> prettyNames =
      Arrays.asList("country", "state", "county", "city", "district", "street", "building", "floor");

  World(int width, int depth, Map<Role, Integer> userCountPerRole,
        Map<ClusterType, Integer> clustersPerPod,
        int resourceBucketsPerCluster, Map<String, Integer> resourceTypesPerBucket,
        LdapPopulator ldapPopulator, MdsPopulator mdsPopulator, boolean dryRun) {
    this.teamsAtLevel = new HashMap<>();
    this.roleBindingStore = new RoleBindingStore();
    this.clusterPods = new ArrayList<>();
    this.width = width;
    this.depth = depth;
    this.userCountPerRole = userCountPerRole;
    this.clustersPerPod = clustersPerPod;
    this.resourceBucketsPerCluster = resourceBucketsPerCluster;
    this.resourceTypesPerBucket = resourceTypesPerBucket;
    this.ldapPopulator = ldapPopulator;
    this.mdsPopulator = mdsPopulator;
    this.dryRun = dryRun;
  }

  /**
   * Create teams and clusters, then populate LDAP and MDS unless this is a dry run.
   */
  void initialize() throws Exception {
    createUsersGroupsAndClusters();
    if (!dryRun) {
      populateLdap();
      populateMds();
    }
  }

  /**
   * One team per level, starting from the deepest level up to the root.
   */
  List<Team> getTeamsIncreasingOrderOfRoleBindings() {
    // Levels are sorted from deepest to root and the first team of each level is taken, so for
    // depth 3 the result is [level 2 team, level 1 team, orgRoot]. No level list is empty, because
    // width is at least 1.
    return teamsAtLevel.keySet()
               .stream()
               .sorted(Comparator.reverseOrder())
               .map(level -> teamsAtLevel.get(level))
               .map(teams -> teams.get(0))
               .collect(Collectors.toList());
  }

  List<ClusterPod> getClusterPodsIncreasingOrderOfRoleBindings() {
    List<Team> teams = getTeamsIncreasingOrderOfRoleBindings();
    // Reversing puts the root first, so the last pod in the result is the primary pod of the first
    // team on the deepest level.
    Collections.reverse(teams);
    return teams.stream().map(Team::getPrimaryClusterPod).collect(Collectors.toList());
  }

  List<Team> getTeamsAtLevel(int level) {
    // Returns null for a level outside 0..depth-1, and getClusterPodsAtLevel then throws a
    // NullPointerException.
    return teamsAtLevel.get(level);
  }

  List<ClusterPod> getClusterPodsAtLevel(int level) {
    return teamsAtLevel.get(level).stream().map(Team::getPrimaryClusterPod)
        .collect(Collectors.toList());
  }

  List<Team> getAllTeams() {
    // getAllRegularTeams collects into a new list, so adding the vendor here does not change
    // teamsAtLevel.
    List<Team> teams = getAllRegularTeams();
    teams.add(vendor);
    return teams;
  }

  List<ClusterPod> getAllClusterPods() {
    // The restricted pod is appended after all team pods.
    return Stream.concat(clusterPods.stream(), Stream.of(specialClusterPodWithRestrictedAccess))
               .collect(Collectors.toList());
  }

  Team getTeamWithNoRoleBindings() {
    return vendor;
  }

  ClusterPod getClusterPodWithNoRoleBindings() {
    return specialClusterPodWithRestrictedAccess;
  }

  ClusterPod getClusterPodWithManyRoleBindings() {
    List<ClusterPod> clusterPods = getClusterPodsIncreasingOrderOfRoleBindings();
    return clusterPods.get(clusterPods.size() - 1);
  }

  Team getTeamWithManyRoleBindings() {
    List<Team> teams = getTeamsIncreasingOrderOfRoleBindings();
    return teams.get(teams.size() - 1);
  }

  /**
   * Iterative depth-first walk: the vendor is pushed first, so it is popped last, after the whole
   * orgRoot subtree. Each team contributes only its own direct users.
   */
  List<String> getAllUsers() {
    List<String> users = new ArrayList<>();
    List<Team> stack = new ArrayList<>();
    stack.add(vendor);
    stack.add(orgRoot);

    while (!stack.isEmpty()) {
      Team team = stack.remove(stack.size() - 1);
      users.addAll(team.getUsers());
      stack.addAll(team.getChildren());
    }
    return users;
  }

  private List<Team> getAllRegularTeams() {
    return teamsAtLevel.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
  }

  public int getWidth() {
    return width;
  }

  public int getDepth() {
    return depth;
  }

  private void createUsersGroupsAndClusters() throws Exception {
    // Checked before any team is built, so a bad size leaves the world empty.
    if (depth <= 0 || width <= 0) {
      throw new Exception("Both width and depth must be > 0.");
    }
    orgRoot = new Team("world", null, userCountPerRole, roleBindingStore);

    int currentLevel = 0;
    List<Team> teamsAtCurrentLevel = new ArrayList<>();
    teamsAtCurrentLevel.add(orgRoot);
    teamsAtLevel.put(currentLevel, teamsAtCurrentLevel);

    // Creates levels 1..depth-1, and level L holds width^L teams. For width 3 and depth 3 that is
    // 1 + 3 + 9 = 13 regular teams.
    while (currentLevel < depth - 1) {
      List<Team> teamsAtNextLevel = new ArrayList<>();
      for (Team team : teamsAtCurrentLevel) {
        for (int i = 0; i < width; i++) {
          // The index is padded to two digits ("city04"). Names repeat under different parents
          // because each parent starts counting again at 00.
          Team newTeam =
              new Team(String.format("%s%02d", getPrettyName(currentLevel), i), team, userCountPerRole,
                          roleBindingStore);
          teamsAtNextLevel.add(newTeam);
        }
      }
      currentLevel++;
      teamsAtCurrentLevel = teamsAtNextLevel;
      teamsAtLevel.put(currentLevel, teamsAtCurrentLevel);
    }

    // Created after the tree, so the vendor is never in teamsAtLevel and gets no primary pod.
    vendor = new Team("vendor", null, userCountPerRole, roleBindingStore);

    // Initialize cluster pod before initializing role bindings
    for (Team team : getAllRegularTeams()) {
      // Named after the team, for example "world_pod" for the root.
      ClusterPod clusterPod = new ClusterPod(String.format("%s_pod", team.getName()), team, clustersPerPod,
                                                resourceBucketsPerCluster, resourceTypesPerBucket);
      team.setPrimaryClusterPod(clusterPod);
      clusterPods.add(clusterPod);
    }

    // Register each team's primary cluster pod as a secondary pod of all its ancestors
    for (int i = depth - 1; i >= 0; i--) {
      for (Team team : teamsAtLevel.get(i)) {
        ClusterPod clusterPod = team.getPrimaryClusterPod();
        Team parent = team.parent;
        // Climbs to the root, so a leaf at depth 3 registers its pod with its parent and with
        // orgRoot.
        while (parent != null) {
          parent.addSecondaryClusterPod(clusterPod);
          parent = parent.parent;
        }
      }
    }

    // This is a special cluster pod that has no role bindings associated with it.
    specialClusterPodWithRestrictedAccess = new ClusterPod("restricted_pod", null, clustersPerPod,
                                                              resourceBucketsPerCluster, resourceTypesPerBucket);

    // Runs only after every regular team has both its primary pod and all secondary pods set.
    for (Team team : getAllRegularTeams()) {
      team.addClusterRoleBindings();
    }
  }

  /**
   * Two passes over the tree, each a depth-first walk that also covers the vendor team. The first
   * pass creates one group per team for its direct users, plus one group per role bucket.
   */
  private void populateLdap() {
    // Create groups and sub-groups based on user buckets and roles
    List<Team> stack = new ArrayList<>(Arrays.asList(vendor, orgRoot));
    while (!stack.isEmpty()) {
      Team team = stack.remove(stack.size() - 1);
      ldapPopulator.createLdapGroup(team.getName());
      ldapPopulator.createLdapUsers(team.getUsers());
      ldapPopulator.addUsersToLdapGroup(team.getUsers(), team.getName());
      for (Role role : Role.values()) {
        Team.UserBucket userBucket = team.getUserBucketWithRole(role);
        ldapPopulator.createLdapGroup(userBucket.getName());
        ldapPopulator.addUsersToLdapGroup(userBucket.getUsers(), userBucket.getName());
      }
      stack.addAll(team.getChildren());
    }

    // Create groups holding every user in each team's subtree, overall and per role,
    // visiting teams in an iterative DFS.
    List<Team> subtreeStack = new ArrayList<>(Arrays.asList(vendor, orgRoot));
    while (!subtreeStack.isEmpty()) {
      Team team = subtreeStack.remove(subtreeStack.size() - 1);
      // For example "world_All" holds every user under the root, and "world_All_DeveloperRead"
      // holds only those with that role.
      String groupName = team.getName() + "_All";
      ldapPopulator.createLdapGroup(groupName);
      ldapPopulator.addUsersToLdapGroup(team.getAllSubtreeUsers(), groupName);
      for (Role role : Role.values()) {
        String subGroupName = String.format("%s_All_%s", team.getName(), role.toString());
        ldapPopulator.createLdapGroup(subGroupName);
        ldapPopulator.addUsersToLdapGroup(team.getAllSubtreeUsersWithRole(role), subGroupName);
      }
      subtreeStack.addAll(team.getChildren());
    }
  }

  private void populateMds() {
    // Templates are read once for the count and again for the upload.
    System.out.println(String.format("Creating %d rolebindings", roleBindingStore.getAllRoleBindingTemplates().size()));
    // The parallel stream calls addRole concurrently and in no fixed order. An IOException on one
    // binding is printed and the remaining bindings are still sent.
    roleBindingStore.getAllRoleBindingTemplates().parallelStream().forEach(roleBinding -> {
      try {
        mdsPopulator.addRole(roleBinding.getGrantee(), roleBinding.getRole(), roleBinding.getGrantable());
      } catch (IOException e) {
        e.printStackTrace();
      }
    });
  }

  void cleanup() {
  }

  private static String getPrettyName(int level) {
    // Levels 8 and deeper reuse the prefix "node", for example "node03".
    return level < prettyNames.size() ? prettyNames.get(level) : "node";
  }
}
