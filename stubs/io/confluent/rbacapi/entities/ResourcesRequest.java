// Stand-in for the MDS API's ResourcesRequest: resource patterns at a scope.
package io.confluent.rbacapi.entities;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;

public record ResourcesRequest(MdsScope scope, List<ResourcePattern> resourcePatterns) {
}
