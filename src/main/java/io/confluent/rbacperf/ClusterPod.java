/*
 * Models a group of clusters of four types for one team. Each cluster holds numbered resource
 * buckets, and each bucket holds generated resource names. The constructor stores the bucket
 * settings first, then builds Kafka clusters, then Connect, ksql and Schema Registry clusters. The
 * inner cluster and bucket constructors read the pod's settings and call back into the pod for its
 * name and its first Kafka cluster. Each name joins its parent's name with "_", so with owner team
 * "org" and pod "pod1" a topic reads "org_pod1_kafka00_bucket03_Topic00007".
 */
package io.confluent.rbacperf;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.utils.ClusterType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import utils.ScopeBuilder;

/*
Simulates a PaaS service or a Cell.
 */
class ClusterPod {
    private String podName;
    private Team ownerTeam;

    /**
     * Filled once by the constructor, in type order Kafka, Connect, ksql, Schema Registry;
     * getClusters hands out this list itself.
     */
    private List<Cluster> clusters = new ArrayList<>();
    private int resourceBucketsPerCluster;
    /**
     * Bucket constructors unbox each lookup, so a missing key for a type that a created bucket
     * needs throws a NullPointerException.
     */
    private Map<String, Integer> resourceTypesPerBucket; // resource type -> num resources of this type

    ClusterPod(String name, Team ownerTeam, Map<ClusterType, Integer> clustersPerPod, int resourceBucketsPerCluster, Map<String, Integer> resourceTypesPerBucket) {
        this.podName = name;
        this.ownerTeam = ownerTeam;
        // These fields must be set before the loops below, because the inner cluster and bucket
        // constructors read resourceBucketsPerCluster and resourceTypesPerBucket from this pod.
        this.resourceBucketsPerCluster = resourceBucketsPerCluster;
        this.resourceTypesPerBucket = resourceTypesPerBucket;
        // The map needs an entry for each of the four cluster types, since a missing one unboxes
        // null and throws. Kafka clusters come first because the other types look up the first
        // Kafka cluster for their scope, so any non-Kafka cluster needs at least one Kafka
        // cluster. Indices are padded to two digits: kafka00, kafka01.
        for (int i = 0; i < clustersPerPod.get(ClusterType.KAFKA_CLUSTER); i++) {
            this.clusters.add(new KafkaCluster(String.format("kafka%02d", i), this));
        }
        for (int i = 0; i < clustersPerPod.get(ClusterType.CONNECT_CLUSTER); i++) {
            this.clusters.add(new ConnectCluster(String.format("connect%02d", i), this));
        }
        for (int i = 0; i < clustersPerPod.get(ClusterType.KSQL_CLUSTER); i++) {
            this.clusters.add(new KsqlCluster(String.format("ksql%02d", i), this));
        }
        for (int i = 0; i < clustersPerPod.get(ClusterType.SCHEMA_REGISTRY_CLUSTER); i++) {
            this.clusters.add(new SrCluster(String.format("sr%02d", i), this));
        }
    }

    /**
     * With an owner team "org" and pod "pod1" this gives "org_pod1"; with no owner it is the bare
     * pod name.
     */
    private String getName() {
        if (ownerTeam != null) {
            return String.format("%s_%s", ownerTeam.getName(), podName);
        } else {
            return podName;
        }
    }

    List<Cluster> getClusters() {
        return clusters;
    }

    /**
     * putIfAbsent keeps the first cluster met per type. The result has at most four entries, in
     * HashMap order rather than creation order.
     */
    List<Cluster> getOneClusterOfEachType () {
        HashMap<ClusterType, Cluster> byType = new HashMap<>();
        for (Cluster c: clusters) {
            byType.putIfAbsent(c.clusterType, c);
        }
        return new ArrayList<>(byType.values());
    }

    List<MdsScope> getScopes() {
        return clusters.stream().map(Cluster::getScope).collect(Collectors.toList());
    }

    Team getOwnerTeam() {
        return ownerTeam;
    }

    /**
     * Returns the earliest-created Kafka cluster, or null when the pod has none.
     */
    private KafkaCluster getFirstKafkaCluster() {
        for (Cluster cluster: clusters) {
            if (cluster instanceof KafkaCluster) {
                return (KafkaCluster) cluster;
            }
        }
        return null;
    }

    // Grantable represents a cluster or its regular resources
    // when granting permissions, we either grant on cluster or not
    // when granting on regular resources, we grant on a resource bucket holding the resources of its cluster
    // (e.g. for a KafkaCluster, a KafkaResourceBucket holds topics, groups and transactional ids).
    // The smallest addressable resource is the resource bucket, not the individual resource.
    abstract class Cluster implements RoleBindingTemplate.Grantable.ClusterResource {
        List<ResourceBucket> resourceBuckets = new ArrayList<>();
        ClusterPod clusterPod;
        String name;
        /**
         * scope and clusterType stay null until a subclass constructor sets them.
         */
        MdsScope scope;
        ClusterType clusterType;

        Cluster(String name, ClusterPod clusterPod) {
            this.name = name;
            this.clusterPod = clusterPod;
        }

        MdsScope getScope() {
            return scope;
        }

        @Override
        public String getName() {
            // Example: pod "org_pod1" and cluster "kafka00" give "org_pod1_kafka00".
            return String.format("%s_%s", clusterPod.getName(), name);
        }

        List<ResourceBucket> getResourceBuckets() {
            return resourceBuckets;
        }
    }

    class KafkaCluster extends Cluster {
        KafkaCluster(String name, ClusterPod clusterPod) {
            super(name, clusterPod);
            // The Kafka scope uses this cluster's full name, while the other types below pair the
            // first Kafka cluster's full name with their own short name.
            this.scope = ScopeBuilder
                    .withKafka(this.getName()).build();
            this.clusterType = ClusterType.KAFKA_CLUSTER;
            // Buckets are named bucket00, bucket01 and so on; with a count of zero the cluster has
            // no buckets and gets only cluster-level grants.
            for (int i = 0; i < resourceBucketsPerCluster; i++) {
                resourceBuckets.add(new KafkaResourceBucket(String.format("bucket%02d", i), this));
            }
        }
    }

    class ConnectCluster extends Cluster {
        ConnectCluster(String name, ClusterPod clusterPod) {
            super(name, clusterPod);
            // getFirstKafkaCluster returns null when the pod has no Kafka cluster, and this call
            // then throws a NullPointerException.
            this.scope = ScopeBuilder
                    .withKafka(clusterPod.getFirstKafkaCluster().getName())
                    .withConnect(name)
                    .build();
            this.clusterType = ClusterType.CONNECT_CLUSTER;
            for (int i = 0; i < resourceBucketsPerCluster; i++) {
                resourceBuckets.add(new ConnectResourceBucket(String.format("bucket%02d", i), this));
            }
        }
    }

    class KsqlCluster extends Cluster {
        KsqlCluster(String name, ClusterPod clusterPod) {
            super(name, clusterPod);
            this.scope = ScopeBuilder
                    .withKafka(clusterPod.getFirstKafkaCluster().getName())
                    .withKSQL(name)
                    .build();
            this.clusterType = ClusterType.KSQL_CLUSTER;
            for (int i = 0; i < resourceBucketsPerCluster; i++) {
                resourceBuckets.add(new KsqlResourceBucket(String.format("bucket%02d", i), this));
            }
        }
    }

    class SrCluster extends Cluster {
        SrCluster(String name, ClusterPod clusterPod) {
            super(name, clusterPod);
            this.scope = ScopeBuilder
                    .withKafka(clusterPod.getFirstKafkaCluster().getName())
                    .withSR(name)
                    .build();
            this.clusterType = ClusterType.SCHEMA_REGISTRY_CLUSTER;
            for (int i = 0; i < resourceBucketsPerCluster; i++) {
                resourceBuckets.add(new SrResourceBucket(String.format("bucket%02d", i), this));
            }
        }
    }

    // Not all clusters have a resource (!) e.g. a ksql resource bucket holds no resources
    // For clusters having resources, e.g. Kafka Cluster,
    // a "resource bucket" represents the smallest addressable resource.
    // Implementation Note:
    // - for a Kafka cluster, a resource bucket has topics, groups, transactional-ids
    // - for a SR cluster, the resource bucket is about subjects
    // - for a Connect cluster, the resource bucket is about connectors

    abstract class ResourceBucket implements RoleBindingTemplate.Grantable.RegularResource {
        private String name;
        private Cluster cluster;
        // resource-type (e.g. "Topic" for a Kafka bucket) -> list of resource full names (e.g. cluster_team1_bucket10_Topic00001)
        private Map<String, List<String>> resources = new HashMap<>();

        ResourceBucket(String name, Cluster cluster) {
            this.name = name;
            this.cluster = cluster;
        }

        // add 'num' resources of a given type
        protected void addResources(String resourceType, int num) {
            // Replaces any list already stored for this type. Names join the bucket's full name,
            // the type and a five-digit index, so num 3 for "Topic" gives ..._Topic00000 to
            // ..._Topic00002; num 0 stores an empty list.
            resources.put(resourceType, Stream.iterate(0, n -> n + 1).limit(num).map(i -> String
                    .format("%s_%s%05d", this.getName(), resourceType, i)).collect(Collectors.toList()));
        }

        @Override
        public List<String> getResources() {
            // Flattens every type's list into a new list, in HashMap key order rather than the
            // order of addResources calls.
            return resources.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        }

        List<String> getResourceTypes() {
            return new ArrayList<>(resources.keySet());
        }

        @Override
        public List<String> getResourcesOfType(String type) {
            // Returns the stored list itself, or null for a type this bucket never added, such as
            // any type on a ksql bucket.
            return resources.get(type);
        }

        @Override
        public String getName() {
            return String.format("%s_%s", cluster.getName(), name);
        }

        Cluster getCluster() {
            return cluster;
        }
    }

    class KafkaResourceBucket extends ResourceBucket {
        KafkaResourceBucket(String name, KafkaCluster cluster) {
            super(name, cluster);
            // Each count is unboxed, so Topic, Group and TransactionalId must all be present
            // whenever Kafka clusters have buckets.
            addResources("Topic", resourceTypesPerBucket.get("Topic"));
            addResources("Group", resourceTypesPerBucket.get("Group"));
            addResources("TransactionalId", resourceTypesPerBucket.get("TransactionalId"));
        }
    }

    class ConnectResourceBucket extends ResourceBucket {
        ConnectResourceBucket(String name, ConnectCluster cluster) {
            super(name, cluster);
            addResources("Connector", resourceTypesPerBucket.get("Connector"));
        }
    }

    class KsqlResourceBucket extends ResourceBucket {
        KsqlResourceBucket(String name, KsqlCluster cluster) {
            // Adds no resources, so getResources is empty and getResourceTypes has no entries.
            super(name, cluster);
        }
    }

    class SrResourceBucket extends ResourceBucket {
        SrResourceBucket(String name, SrCluster cluster) {
            super(name, cluster);
            addResources("Subject", resourceTypesPerBucket.get("Subject"));
        }
    }

}
