// Stand-in for the MDS API's AuthorizeRequest: the actions that one principal asks to perform.
package io.confluent.rbacapi.entities;

import io.confluent.security.authorizer.Action;

import java.util.List;

public record AuthorizeRequest(String principal, List<Action> actions) {
}
