/*
 * Builds a small dry-run World with one cluster per pod, two resource buckets and three resources
 * of each type, and runs the base class's construction check on it.
 */
package io.confluent.rbacperf;

import org.testng.annotations.Test;

public class WorldDryRunTest extends RbacPerfTestBase {
  @Test
  public void dryRunWorldPassesTheBaseConstructionCheck() throws Exception {
    world = WorldBuilder.withSize(2, 3)
        .withClustersPerPod(1)
        .withResourceBucketsPerCluster(2)
        .withResourceCountForEachTypePerResourceBucket(3)
        .withDryRun(true)
        .build();

    testBasicWorldConstruction();
  }
}
