/*
 * Checks profileApi through the rows that PrintedRows parses from its output. The tests use a call
 * that sleeps for its argument's milliseconds, and they cover a mixed run with one failure, a dry
 * run and an empty argument list.
 */
package io.confluent.rbacperf.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.testng.annotations.Test;

import retrofit2.Response;

public class PerfTestUtilsTest {
  /** Answers after sleeping the argument's milliseconds; a negative argument is answered 500. */
  private static final PerfTestUtils.ProfilableApiCall SLEEPING_CALL = (argument) -> {
    // Arguments must be Integers; taking the absolute value means a failing call still takes its
    // time.
    int millis = (Integer) argument;
    try {
      Thread.sleep(Math.abs(millis));
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    // The 500 reply is unsuccessful, so profileApi counts it as failed and, with printOutput set,
    // prints its error body.
    return millis < 0
        ? Response.error(500, ResponseBody.create(MediaType.get("text/plain"), "boom"))
        : Response.success("ok");
  };

  @Test
  public void rowCountsCallsAndFailuresAndOrdersTheLatencies() throws Exception {
    // Sorted latencies are about 10, 10, 10 and 200 ms. With n=4, the median averages indices 1
    // and 2 (about 10), p99 uses index ceil(3.96)-1=3, which is the max, and the mean is about
    // 57.5.
    List<PrintedRows.Row> rows = PrintedRows.of(() ->
        PerfTestUtils.profileApi(SLEEPING_CALL, List.of(10, -10, 10, 200), "mixed calls", true, false));

    assertEquals(rows.size(), 1);
    PrintedRows.Row row = rows.get(0);
    assertEquals(row.label(), "mixed calls");
    assertEquals(row.calls(), 4);
    assertEquals(row.failed(), 1);
    // Lower bounds use >= because a sleep lasts at least as long as asked; upper bounds stay loose
    // to allow for call overhead.
    assertTrue(row.min() >= 10 && row.min() < 200, "min " + row.min());
    assertTrue(row.median() >= row.min() && row.median() < 200, "median " + row.median());
    assertTrue(row.max() >= 200, "max " + row.max());
    assertEquals(row.p99(), row.max());
    assertTrue(row.mean() > row.median() && row.mean() < row.max(), "mean " + row.mean());
  }

  @Test
  public void dryRunMakesNoCall() throws Exception {
    PerfTestUtils.ProfilableApiCall failing = (argument) -> {
      throw new AssertionError("called " + argument);
    };
    List<PrintedRows.Row> rows = PrintedRows.of(() ->
        PerfTestUtils.profileApi(failing, List.of("a", "b"), "dry", false, true));

    // A dry run sizes the latency array to zero, so the row shows no calls and all zero figures
    // even though two arguments were printed; calling the lambda would throw AssertionError.
    assertEquals(rows, List.of(new PrintedRows.Row("dry", 0, 0, 0, 0, 0, 0, 0)));
  }

  @Test
  public void emptyArgumentListPrintsARowOfNoCalls() throws Exception {
    List<PrintedRows.Row> rows = PrintedRows.of(() ->
        PerfTestUtils.profileApi(SLEEPING_CALL, List.of(), "nothing", false, false));

    // An empty list also gives n=0, so every figure takes the zero branch instead of indexing an
    // empty array.
    assertEquals(rows, List.of(new PrintedRows.Row("nothing", 0, 0, 0, 0, 0, 0, 0)));
  }
}
