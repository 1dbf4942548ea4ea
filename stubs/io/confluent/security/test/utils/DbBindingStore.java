// Part of the MDS stand-in (MdsServer): keeps the role bindings in the rolebindings table of a PostgreSQL
// database (created by utils.PostgresDbTestBed) and reads them back there for every answer.
package io.confluent.security.test.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.kafka.common.resource.PatternType;

class DbBindingStore implements BindingStore {
  private static final String COLUMNS = "principal, role, scope, resource_type, resource_name, pattern_type";

  private final ObjectMapper json = new ObjectMapper();
  private final Connection connection;

  DbBindingStore(String url, String user, String password) throws SQLException {
    connection = DriverManager.getConnection(url, user, password);
  }

  @Override
  public synchronized void add(Binding binding) throws SQLException {
    // Each add inserts a new row, even for a binding that is already stored, so a duplicate comes
    // back twice from byPrincipals and byRole; the real MDS keeps each role binding only once.
    try (PreparedStatement insert = connection.prepareStatement(
        "INSERT INTO rolebindings (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)")) {
      ResourcePattern pattern = binding.pattern();
      insert.setString(1, binding.principal());
      insert.setString(2, binding.role());
      insert.setString(3, json.writeValueAsString(binding.scope()));
      insert.setString(4, pattern == null ? null : pattern.resourceType());
      insert.setString(5, pattern == null ? null : pattern.name());
      insert.setString(6, pattern == null ? null : pattern.patternType().name());
      insert.executeUpdate();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public synchronized List<Binding> byPrincipals(Collection<String> principals) throws SQLException {
    try (PreparedStatement select = connection.prepareStatement(
        "SELECT " + COLUMNS + " FROM rolebindings WHERE principal = ANY (?)")) {
      select.setArray(1, connection.createArrayOf("text", principals.toArray()));
      return read(select);
    }
  }

  @Override
  public synchronized List<Binding> byRole(String role) throws SQLException {
    try (PreparedStatement select = connection.prepareStatement(
        "SELECT " + COLUMNS + " FROM rolebindings WHERE role = ?")) {
      select.setString(1, role);
      return read(select);
    }
  }

  private List<Binding> read(PreparedStatement select) throws SQLException {
    List<Binding> bindings = new ArrayList<>();
    try (ResultSet rows = select.executeQuery()) {
      while (rows.next()) {
        ResourcePattern pattern = rows.getString(4) == null ? null
            : new ResourcePattern(rows.getString(4), rows.getString(5), PatternType.valueOf(rows.getString(6)));
        bindings.add(new Binding(rows.getString(1), rows.getString(2),
            json.readValue(rows.getString(3), Scope.class), pattern));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bindings;
  }
}
