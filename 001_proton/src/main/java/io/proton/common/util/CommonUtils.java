package io.proton.common.util;

public final class CommonUtils {

  /** An action that may throw. */
  public interface Action {
    void run() throws Exception;
  }

  private CommonUtils() {}

  /** Runs the action and ignores what it throws. */
  public static void runQuietly(Action action) {
    try {
      action.run();
    } catch (Exception e) {
      // Ignored.
    }
  }
}
