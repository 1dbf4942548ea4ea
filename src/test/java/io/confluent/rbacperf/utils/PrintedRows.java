package io.confluent.rbacperf.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the rows that PerfTestUtils.profileApi prints while an action runs.
 */
public final class PrintedRows {
  public interface Action {
    void run() throws Exception;
  }

  public record Row(String label, int calls, int failed, double min, double mean, double median, double p99,
                    double max) {
  }

  private PrintedRows() {
  }

  /** Runs the action with System.out captured, echoes what it printed, and returns its profile rows. */
  public static List<Row> of(Action action) throws Exception {
    String printed = printedBy(action);
    List<Row> rows = new ArrayList<>();
    for (String line : printed.split("\n")) {
      String[] words = line.trim().split("\\s+");
      int n = words.length;
      if (n >= 8 && words[n - 7].matches("\\d+")) {
        double[] ms = Arrays.stream(words, n - 5, n).mapToDouble(Double::parseDouble).toArray();
        rows.add(new Row(String.join(" ", Arrays.copyOf(words, n - 7)), Integer.parseInt(words[n - 7]),
            Integer.parseInt(words[n - 6]), ms[0], ms[1], ms[2], ms[3], ms[4]));
      }
    }
    return rows;
  }

  /** Runs the action with System.out captured, echoes what it printed, and returns that. */
  public static String printedBy(Action action) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      action.run();
    } finally {
      System.setOut(out);
      out.print(printed);
    }
    return printed.toString();
  }
}
