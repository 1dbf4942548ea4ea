package io.confluent.rbac.cloud.controlplane.standard;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;

import io.confluent.rbacperf.utils.PrintedRows;
import io.confluent.security.test.utils.MdsServer;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.testng.annotations.Test;

public class StandaloneProgramTest {
  @Test
  public void programRunsAgainstTheStandInStartedOnItsOwn() throws Exception {
    // The stand-in on its own, on the port the program uses by default (8090).
    MdsServer.main(new String[] {"perf-token"});

    List<PrintedRows.Row> rows = PrintedRows.of(() ->
        DBAuthStorePerfTestStandalone.main(new String[] {"1", "perf-token"}));
    assertEquals(rows.size(), 10);
    for (PrintedRows.Row row : rows) {
      assertEquals(row.failed(), 0, row.toString());
    }

    // With another token the MDS refuses every binding, and the program stops before its tests.
    assertThrows(ExecutionException.class, () ->
        DBAuthStorePerfTestStandalone.main(new String[] {"1", "another-token"}));
  }
}
