// Stand-in for the MDS API's MdsScope: the scope a request is about.
package io.confluent.rbacapi.entities;

import io.confluent.security.authorizer.Scope;

public record MdsScope(Scope scope) {
}
