// Stand-in for the authorizer's Action: an operation on a named resource of a type, at a scope.
package io.confluent.security.authorizer;

public record Action(Scope scope, ResourceType resourceType, String resourceName, Operation operation) {
}
