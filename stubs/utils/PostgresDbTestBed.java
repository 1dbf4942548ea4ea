// Stand-in for the PostgreSQL test bed: creates a fresh database for the run, holding the table in which
// the MDS stand-in keeps its role bindings, on the PostgreSQL server that PGHOST, PGPORT, PGUSER and
// PGPASSWORD name (by default localhost:5432, user and password postgres, as .ci/run starts it).
package utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class PostgresDbTestBed {
  private static final String SCHEMA =
      "CREATE TABLE rolebindings (principal TEXT NOT NULL, role TEXT NOT NULL, scope TEXT NOT NULL,"
          + " resource_type TEXT, resource_name TEXT, pattern_type TEXT);"
          + " CREATE INDEX rolebindings_principal ON rolebindings (principal);"
          + " CREATE INDEX rolebindings_role ON rolebindings (role);";

  private final String server = "jdbc:postgresql://" + setting("PGHOST", "localhost") + ":"
      + setting("PGPORT", "5432") + "/";
  private final String user = setting("PGUSER", "postgres");
  private final String password = setting("PGPASSWORD", "postgres");
  private final String database = "rbac_perf_" + UUID.randomUUID().toString().replace("-", "");

  public void setupDb() throws SQLException {
    try (Connection connection = DriverManager.getConnection(server + "postgres", user, password);
        Statement statement = connection.createStatement()) {
      statement.execute("CREATE DATABASE " + database);
    }
    try (Connection connection = DriverManager.getConnection(getDbUrl(), user, password);
        Statement statement = connection.createStatement()) {
      statement.execute(SCHEMA);
    }
  }

  public String getDbUrl() {
    return server + database;
  }

  public String getDbUser() {
    return user;
  }

  public String getDbPassword() {
    return password;
  }

  private static String setting(String name, String defaultValue) {
    String value = System.getenv(name);
    return value == null || value.isEmpty() ? defaultValue : value;
  }
}
