package io.confluent.rbacperf.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import retrofit2.Response;

/**
 * Times MDS calls and prints one row of latency figures per profiled set of calls.
 */
public class PerfTestUtils {
  private static final String ROW_FORMAT = "%-40s %8s %8s %10s %10s %10s %10s %10s";

  /**
   * One MDS call, made with one argument of a profiled list.
   */
  @FunctionalInterface
  public interface ProfilableApiCall {
    Response<?> call(Object argument) throws IOException;
  }

  /**
   * Prints the name of the test method that calls this.
   */
  public static void printTestName() {
    String testName = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()).get().getMethodName();
    System.out.println("=== " + testName);
  }

  public static void printProfileHeader() {
    System.out.println(String.format(ROW_FORMAT, "label", "calls", "failed", "min ms", "mean ms", "median ms",
        "p99 ms", "max ms"));
  }

  /**
   * Calls apiCall once for each argument, in order, timing each call, then prints one row under the
   * header. A dry run only prints each argument and makes no call.
   */
  public static void profileApi(ProfilableApiCall apiCall, List<Object> argList, String label,
                                boolean printOutput, boolean dryRun) throws IOException {
    double[] latencies = new double[dryRun ? 0 : argList.size()];
    int failed = 0;
    for (int i = 0; i < argList.size(); i++) {
      Object argument = argList.get(i);
      if (dryRun) {
        System.out.println(argument);
        continue;
      }
      long start = System.nanoTime();
      Response<?> response = apiCall.call(argument);
      latencies[i] = (System.nanoTime() - start) / 1e6;
      if (!response.isSuccessful()) {
        failed++;
      }
      if (printOutput) {
        Object body = response.isSuccessful() ? response.body() : response.errorBody().string();
        System.out.println(String.format("%s -> %d %s", argument, response.code(), body));
      }
    }
    Arrays.sort(latencies);
    int n = latencies.length;
    double min = n == 0 ? 0 : latencies[0];
    double mean = n == 0 ? 0 : Arrays.stream(latencies).sum() / n;
    double median = n == 0 ? 0 : (latencies[(n - 1) / 2] + latencies[n / 2]) / 2;
    double p99 = n == 0 ? 0 : latencies[(int) Math.ceil(0.99 * n) - 1];
    double max = n == 0 ? 0 : latencies[n - 1];
    System.out.println(String.format(ROW_FORMAT, label, n, failed, ms(min), ms(mean), ms(median), ms(p99), ms(max)));
  }

  private static String ms(double milliseconds) {
    return String.format("%.3f", milliseconds);
  }
}
