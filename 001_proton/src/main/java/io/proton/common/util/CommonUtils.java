package io.proton.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtils {

  private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

  /**
   * An action that may throw.
   */
  public interface Action {
    void run() throws Exception;
  }

  private CommonUtils() {}

  /**
   * Runs the action and logs, rather than throws, what it throws.
   */
  public static void runQuietly(Action action) {
    try {
      action.run();
    } catch (Exception e) {
      LOG.debug("Ignored failure", e);
    }
  }
}
