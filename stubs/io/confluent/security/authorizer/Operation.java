// Stand-in for the authorizer's Operation, known by its name.
package io.confluent.security.authorizer;

public record Operation(String name) {
}
