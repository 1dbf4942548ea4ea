// Stand-in for the authorizer's Scope: a path of scope elements and a map of cluster type to cluster id.
package io.confluent.security.authorizer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public record Scope(List<String> path, Map<String, String> clusters) {
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  /** True when this scope is other or lies below it: other's path is a prefix of this path and other's clusters are among this scope's. */
  public boolean extendsScope(Scope other) {
    return path.size() >= other.path.size() && path.subList(0, other.path.size()).equals(other.path)
        && clusters.entrySet().containsAll(other.clusters.entrySet());
  }
}
