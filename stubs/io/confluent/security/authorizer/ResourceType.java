// Stand-in for the authorizer's ResourceType, known by its name.
package io.confluent.security.authorizer;

public record ResourceType(String name) {
}
