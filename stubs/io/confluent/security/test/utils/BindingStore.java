// Part of the MDS stand-in (MdsServer): where it keeps the role bindings it is sent, in memory or in PostgreSQL.
package io.confluent.security.test.utils;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

interface BindingStore {
  /** A role bound to a principal at a scope: on the whole scope when pattern is null, else on the resources it matches. */
  record Binding(String principal, String role, Scope scope, ResourcePattern pattern) {
  }

  void add(Binding binding) throws SQLException;

  List<Binding> byPrincipals(Collection<String> principals) throws SQLException;

  List<Binding> byRole(String role) throws SQLException;

  class InMemory implements BindingStore {
    private final Map<String, List<Binding>> byPrincipal = new HashMap<>();
    private final Map<String, List<Binding>> byRole = new HashMap<>();

    @Override
    public synchronized void add(Binding binding) {
      byPrincipal.computeIfAbsent(binding.principal(), k -> new ArrayList<>()).add(binding);
      byRole.computeIfAbsent(binding.role(), k -> new ArrayList<>()).add(binding);
    }

    @Override
    public synchronized List<Binding> byPrincipals(Collection<String> principals) {
      List<Binding> bindings = new ArrayList<>();
      principals.forEach(principal -> bindings.addAll(byPrincipal.getOrDefault(principal, List.of())));
      return bindings;
    }

    @Override
    public synchronized List<Binding> byRole(String role) {
      return new ArrayList<>(byRole.getOrDefault(role, List.of()));
    }
  }
}
