/*
 * Runs the inherited database-backed cloud RBAC perf suite under TestNG and checks its results
 * against the database itself. Setup captures what the parent setup prints to learn the JDBC URL
 * of the database it started. The binding test counts rolebindings rows for each team user and
 * compares their sum with the table's full count. The access test reruns the cluster access
 * profile and requires every printed row to have no failed calls.
 */
package io.confluent.rbac.cloud.controlplane.smoke;

import static org.testng.Assert.assertEquals;

import io.confluent.rbac.cloud.controlplane.CloudRbacModel.Role;
import io.confluent.rbac.cloud.controlplane.Team;
import io.confluent.rbacperf.utils.PrintedRows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

/** BasicCloudRbacDBPerfTest as TestNG runs it, with its bindings read back from the database it printed. */
public class CloudDbSuiteTest extends BasicCloudRbacDBPerfTest {
  private String dbUrl;

  @Override
  @BeforeClass
  public void setup() throws Exception {
    // The parent setup runs through printedBy so that its output is captured, and still echoed;
    // that output is the only place this class reads the URL from.
    String printed = PrintedRows.printedBy(super::setup);
    // The URL is the run of non-space characters between "url=" and " with user=", so setup
    // depends on the parent printing that exact line.
    Matcher url = Pattern.compile("DB started at url=(\\S+) with user=").matcher(printed);
    url.find();
    dbUrl = url.group(1);
  }

  @Test
  public void everyBindingIsARowOfTheDatabase() throws Exception {
    // This test bed is created only for its user and password getters; the connection goes to the
    // URL read in setup.
    PostgresDbTestBed server = new PostgresDbTestBed();
    try (Connection connection = DriverManager.getConnection(dbUrl, server.getDbUser(), server.getDbPassword());
        PreparedStatement select = connection.prepareStatement(
            "SELECT count(*) FROM rolebindings WHERE principal = ? AND role = ?")) {
      int rows = 0;
      // Each user of a team should have exactly one row holding its team's role, except
      // CCloudRoleBindingAdmin users, who should have none.
      for (Team team : rbacModel.getAllTeams()) {
        for (String user : team.getUsers()) {
          select.setString(1, "User:" + user);
          select.setString(2, team.getRole().toString());
          try (ResultSet count = select.executeQuery()) {
            count.next();
            // The root team gets no bindings with the DB auth store.
            assertEquals(count.getInt(1), team.getRole() == Role.CCloudRoleBindingAdmin ? 0 : 1, user);
            rows += count.getInt(1);
          }
        }
      }
      // Matching the table total with the per-user sum shows that the table holds no rows beyond
      // those the model accounts for.
      try (ResultSet all = connection.createStatement().executeQuery("SELECT count(*) FROM rolebindings")) {
        all.next();
        assertEquals(all.getInt(1), rows);
      }
    }
  }

  @Test
  public void accessTestsAnswerEveryCall() throws Exception {
    for (PrintedRows.Row row : PrintedRows.of(this::testClusterGrantedAccess)) {
      assertEquals(row.failed(), 0, row.toString());
    }
  }
}
