// Stand-in for the test utility ScopeBuilder: builds the MdsScope of a Kafka cluster and of a cluster beside it.
package utils;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScopeBuilder {
  private final Map<String, String> clusters = new HashMap<>();

  public static ScopeBuilder withKafka(String kafkaClusterId) {
    return new ScopeBuilder().with(ClusterType.KAFKA_CLUSTER, kafkaClusterId);
  }

  public ScopeBuilder withConnect(String connectClusterId) {
    return with(ClusterType.CONNECT_CLUSTER, connectClusterId);
  }

  public ScopeBuilder withKSQL(String ksqlClusterId) {
    return with(ClusterType.KSQL_CLUSTER, ksqlClusterId);
  }

  public ScopeBuilder withSR(String schemaRegistryClusterId) {
    return with(ClusterType.SCHEMA_REGISTRY_CLUSTER, schemaRegistryClusterId);
  }

  public MdsScope build() {
    return new MdsScope(new Scope(Collections.emptyList(), Map.copyOf(clusters)));
  }

  private ScopeBuilder with(ClusterType clusterType, String clusterId) {
    clusters.put(clusterType.value(), clusterId);
    return this;
  }
}
