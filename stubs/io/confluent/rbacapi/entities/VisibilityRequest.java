// Stand-in for the MDS API's VisibilityRequest: a Kafka cluster id and the ids of clusters beside it; a list may be null.
package io.confluent.rbacapi.entities;

import java.util.List;

public record VisibilityRequest(String kafkaId, List<String> connectIds, List<String> srIds, List<String> ksqlIds) {
}
