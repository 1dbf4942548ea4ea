// Stand-in for the MDS API's ClusterType: value() is the type's key in Scope.clusters().
package io.confluent.rbacapi.utils;

public enum ClusterType {
  KAFKA_CLUSTER("kafka-cluster"),
  CONNECT_CLUSTER("connect-cluster"),
  KSQL_CLUSTER("ksql-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster"),
  NOT_SPECIFIED(null);

  private final String value;

  ClusterType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }
}
