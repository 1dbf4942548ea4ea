// Stand-in for the authorizer's ResourcePattern: a LITERAL pattern matches its own name, a PREFIXED one every name starting with it.
package io.confluent.security.authorizer;

import org.apache.kafka.common.resource.PatternType;

public record ResourcePattern(String resourceType, String name, PatternType patternType) {
  public boolean matches(String type, String resourceName) {
    return resourceType.equals(type)
        && (patternType == PatternType.PREFIXED ? resourceName.startsWith(name) : resourceName.equals(name));
  }
}
