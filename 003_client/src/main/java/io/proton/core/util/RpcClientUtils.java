package io.proton.core.util;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class RpcClientUtils {

  private RpcClientUtils() {}

  /**
   * Returns the call's result. A failed call is tried again, up to maxRetryTimes more times; then
   * an IOException carries the last failure.
   */
  public static <T> T retryableRpcCall(Callable<T> call, int maxRetryTimes) throws IOException {
    for (int retries = 0; ; retries++) {
      try {
        return call.call();
      } catch (Exception e) {
        if (retries >= maxRetryTimes) {
          throw new IOException("RPC failed after " + (retries + 1) + " attempts", e);
        }
      }
    }
  }
}
