/*
 * Gathers World settings through chained setters, then build constructs the World and calls
 * initialize, so building creates the whole team tree. Unless dry run is set, it also writes to
 * LDAP and MDS. The defaults give each team 100 users: 40 + 20 + 10 + 6 × 5.
 */
package io.confluent.rbacperf;

import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.utils.ClusterType;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for initializing a {@link World}.
 */
public class WorldBuilder {
  private Map<World.Role, Integer> userCountPerRole;
  private Map<ClusterType, Integer> clustersPerPod;
  private int resourceBucketsPerCluster;
  private Map<String, Integer> resourceTypesPerBucket;
  private int depth;
  private int width;
  private LdapPopulator ldapPopulator;
  private MdsPopulator mdsPopulator;
  private boolean dryRun;

  public WorldBuilder() {
    this.userCountPerRole =
        ImmutableMap.<World.Role, Integer>builder().put(World.Role.DeveloperRead, 40)
            .put(World.Role.DeveloperWrite, 20)
            .put(World.Role.DeveloperManage, 10)
            .put(World.Role.ResourceOwner, 5)
            .put(World.Role.SystemAdmin, 5)
            .put(World.Role.ClusterAdmin, 5)
            .put(World.Role.UserAdmin, 5)
            .put(World.Role.Operator, 5)
            .put(World.Role.SecurityAdmin, 5)
            .build();
    this.dryRun = false;
  }

  /**
   * Width and depth are set only here. A builder made with the plain constructor leaves both at 0,
   * and build then throws "Both width and depth must be > 0."
   */
  public static WorldBuilder withSize(int width, int depth) {
    WorldBuilder worldBuilder = new WorldBuilder();
    worldBuilder.depth = depth;
    worldBuilder.width = width;
    // Defaults are 10 clusters of every ClusterType per pod, 10 resource buckets per cluster and
    // 100 resources of each of the five types per bucket.
    return worldBuilder
               .withClustersPerPod(10)
               .withResourceBucketsPerCluster(10)
               .withResourceCountForEachTypePerResourceBucket(100);
  }

  public WorldBuilder withUserCountPerRole(
      Map<World.Role, Integer> userCountPerRole) {
    this.userCountPerRole = userCountPerRole;
    return this;
  }

  public WorldBuilder withClustersPerPod(int clusterCount) {
    // A fresh map replaces any earlier setting, giving every ClusterType the same count.
    this.clustersPerPod = new HashMap<>();
    for (ClusterType clusterType: ClusterType.values()) {
      this.clustersPerPod.put(clusterType, clusterCount);
    }
    return this;
  }

  public WorldBuilder withClustersPerPod(
      Map<ClusterType, Integer> clustersPerPod) {
    this.clustersPerPod = clustersPerPod;
    return this;
  }

  public WorldBuilder withResourceCountForEachTypePerResourceBucket(int resourceCount) {
    // Replaces any map given to withResourceTypesPerBucket. Whichever of the two setters runs last
    // wins.
    this.resourceTypesPerBucket = ImmutableMap.<String, Integer>builder()
            .put("Topic", resourceCount)
            .put("Group", resourceCount)
            .put("TransactionalId", resourceCount)
            .put("Connector", resourceCount)
            .put("Subject", resourceCount)
            .build();
    return this;
  }

  public WorldBuilder withResourceTypesPerBucket(
      Map<String, Integer> resourceTypesPerBucket) {
    this.resourceTypesPerBucket = resourceTypesPerBucket;
    return this;
  }

  public WorldBuilder withResourceBucketsPerCluster(int resourceBucketsPerCluster) {
    this.resourceBucketsPerCluster = resourceBucketsPerCluster;
    return this;
  }

  /**
   * Stays null unless set. It is only used when dry run is false.
   */
  public WorldBuilder withLdapPopulator(LdapPopulator ldapPopulator) {
    this.ldapPopulator = ldapPopulator;
    return this;
  }

  public WorldBuilder withMdsPopulator(MdsPopulator mdsPopulator) {
    this.mdsPopulator = mdsPopulator;
    return this;
  }

  public WorldBuilder withDryRun(boolean dryRun) {
    this.dryRun = dryRun;
    return this;
  }

  /**
   * Each call builds a new World that shares this builder's maps.
   */
  public World build() throws Exception {
    World world = new World(
                      width, depth, this.userCountPerRole, this.clustersPerPod, this.resourceBucketsPerCluster,
                      this.resourceTypesPerBucket, this.ldapPopulator, this.mdsPopulator, this.dryRun
                  );
    // Exceptions from initialize, such as an invalid size, propagate to the caller.
    world.initialize();
    return world;
  }
}
