/*
 * Models one node of an org tree. The constructor links the team under its parent, records its
 * depth and creates one user bucket per role with generated user names. Names chain through the
 * parents, so team "data" under "eng" under root "org" is "org_eng_data". Subtree queries walk the
 * tree with an explicit stack. addClusterRoleBindings grants the team's user buckets roles on the
 * clusters and resource buckets of its primary and secondary pods, recording them in the shared
 * RoleBindingStore.
 */
package io.confluent.rbacperf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/*
A node in the org tree
 */
class Team {
    private String name;
    Team parent;    // can be null (root team)
    private int depthInOrgTree;
    private List<Team> children = new ArrayList<>();
    private Map<World.Role, UserBucket> roleToUserBucket = new HashMap<>();
    private RoleBindingStore roleBindingStore;
    private ClusterPod clusterPodForThisTeam;   // primary cluster pod of this team; could be null
    private List<ClusterPod> otherClusterPodsThisTeamHasAccessTo = new ArrayList<>();

    Team(String name, Team parent, Map<World.Role, Integer> userCountPerRole, RoleBindingStore roleBindingStore) {
        this.name = name;
        // The team joins the parent's child list before the buckets below are built, so the
        // generated user names already carry the ancestors' prefix.
        if (parent != null) {
            this.parent = parent;
            this.parent.children.add(this);
        }
        // The root is depth 0, and each child is one deeper than its parent.
        this.depthInOrgTree = parent == null ? 0 : parent.depthInOrgTree + 1;
        // userCountPerRole needs an entry for every role, since a missing one unboxes null and
        // throws.
        for (World.Role role: World.Role.values()) {
            UserBucket userBucket = new UserBucket(role, userCountPerRole.get(role), this);
            roleToUserBucket.put(role, userBucket);
        }
        this.roleBindingStore = roleBindingStore;
    }

    @Override
    public String toString() {
        return String.format("Name: %s\nParent: %s\nDepth/level: %d\nnumber of children: %d\nuser buckets: %d",
                getName(),
                parent == null ? "null": parent.getName(),
                depthInOrgTree,
                children.size(),
                roleToUserBucket.size());
    }

    public String getName() {
        if (parent == null)
            return name;
        return String.format("%s_%s", parent.getName(), name);
    }

    List<Team> getChildren() {
        return children;
    }

    public List<String> getUsers() {
        return roleToUserBucket.values().stream().map(UserBucket::getUsers).flatMap(Collection::stream).collect(Collectors.toList());
    }

    List<String> getUsersWithRole(World.Role role) {
        return roleToUserBucket.get(role).getUsers();
    }

    // return all users of this team and all teams below it
    List<String> getAllSubtreeUsers() {
        List<String> users = new ArrayList<>();
        List<Team> stack = new ArrayList<>();
        stack.add(this);
        while (!stack.isEmpty()) {
            // Popping the last entry makes this a depth-first walk that starts with this team's
            // users and then visits later-added children before earlier ones.
            Team localTeam = stack.remove(stack.size() - 1);
            users.addAll(localTeam.getUsers());
            stack.addAll(localTeam.getChildren());
        }
        return users;
    }

    // return all users of this team and all teams below it, with a given role
    List<String> getAllSubtreeUsersWithRole(World.Role role) {
        List<String> users = new ArrayList<>();
        List<Team> stack = new ArrayList<>();
        stack.add(this);
        while (!stack.isEmpty()) {
            Team localTeam = stack.remove(stack.size() - 1);
            users.addAll(localTeam.getUsersWithRole(role));
            stack.addAll(localTeam.getChildren());
        }
        return users;
    }

    List<UserBucket> getUserBuckets() {
        return new ArrayList<>(roleToUserBucket.values());
    }

    UserBucket getUserBucketWithRole(World.Role role) {
        return roleToUserBucket.get(role);
    }

    void setPrimaryClusterPod(ClusterPod clusterPodForThisTeam) {
        this.clusterPodForThisTeam = clusterPodForThisTeam;
    }

    ClusterPod getPrimaryClusterPod() {
        return clusterPodForThisTeam;
    }

    void addSecondaryClusterPod(ClusterPod clusterPod) {
        this.otherClusterPodsThisTeamHasAccessTo.add(clusterPod);

    }

    List<ClusterPod> getSecondaryClusterPods() {
        return otherClusterPodsThisTeamHasAccessTo;
    }

    int getLevel() {
        return depthInOrgTree;
    }

    // Sets up role bindings on the primary and secondary cluster pods of this team:
    // every cluster role on each cluster and every regular role on each resource bucket,
    // each granted to this team's user bucket for that role.
    void addClusterRoleBindings() throws Exception {
        // With no primary pod, only the secondary pods get bindings.
        if (clusterPodForThisTeam != null) {
            addRoleBindingsInternal(clusterPodForThisTeam);
        }
        for (ClusterPod clusterPod: otherClusterPodsThisTeamHasAccessTo) {
            addRoleBindingsInternal(clusterPod);
        }
    }

    /**
     * For each cluster this adds one binding per cluster-level role, then one per regular role for
     * each of the cluster's buckets. Example: 2 clusters with 3 buckets each give 2×5 + 2×3×4 = 34
     * bindings. The RoleBindingTemplate constructor checks each role against its grantable, and
     * these role lists match those checks.
     */
    private void addRoleBindingsInternal(ClusterPod clusterPod) throws Exception {
        for (ClusterPod.Cluster cluster: clusterPod.getClusters()) {
            for (World.Role role: RoleBindingTemplate.Grantable.ClusterResource.validRoles) {
                // The constructor made a bucket for every role, so this lookup finds one.
                UserBucket userBucket = roleToUserBucket.get(role);
                roleBindingStore.addToMappings(new RoleBindingTemplate(userBucket, role, cluster));
            }
            // now, for all resource types, add role bindings
            for (ClusterPod.ResourceBucket resourceBucket: cluster.getResourceBuckets()) {
                for (World.Role role : RoleBindingTemplate.Grantable.RegularResource.validRoles) {
                    UserBucket userBucket = roleToUserBucket.get(role);
                    roleBindingStore.addToMappings(new RoleBindingTemplate(userBucket, role, resourceBucket));
                }
            }
        }
    }

    static class UserBucket implements RoleBindingTemplate.Grantee {
        private World.Role role;
        private String name;
        private Team parent;
        private List<String> users;

        /**
         * Names come from getName, which depends on the parent team's full name. Example: a bucket
         * on team "org_eng" yields users "org_eng_<role>_user000", "org_eng_<role>_user001", with
         * three-digit indices.
         */
        UserBucket(World.Role role, int numUsers, Team parent) {
            this.role = role;
            this.name = role.toString();
            this.parent = parent;
            String fullName = getName();
            this.users = IntStream.range(0, numUsers)
                    .mapToObj(i -> String.format("%s_user%03d", fullName, i)).collect(Collectors.toList());

        }

        public List<String> getUsers() {
            return users;
        }

        /**
         * Recomputed on each call from the team's current name, while the user names were fixed
         * when the bucket was built.
         */
        public String getName() {
            return String.format("%s_%s", parent.getName(), this.name);
        }

        public String toString() {
            return String.format("%s: %s", getName(), users);
        }
    }
}
