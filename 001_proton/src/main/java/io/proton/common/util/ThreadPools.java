/*
 * Provides two executor helpers. One builds daemon thread factories whose threads are numbered per
 * factory. The other stops a pool in steps: an orderly shutdown, a bounded wait, then shutdownNow
 * if tasks are still running.
 */
package io.proton.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

  private ThreadPools() {}

  /** Daemon threads named prefix-0, prefix-1, ... */
  public static ThreadFactory newDaemonThreadFactory(String prefix) {
    // Each factory gets its own counter, so two factories with the same prefix both start at
    // prefix-0.
    AtomicInteger count = new AtomicInteger();
    return r -> {
      Thread t = new Thread(r, prefix + "-" + count.getAndIncrement());
      t.setDaemon(true);
      return t;
    };
  }

  /** Orderly shutdown that waits up to the timeout, then forces. */
  public static void shutdown(ExecutorService pool, long timeout, TimeUnit unit) {
    pool.shutdown();
    try {
      if (!pool.awaitTermination(timeout, unit)) {
        pool.shutdownNow();
      }
    } catch (InterruptedException e) {
      pool.shutdownNow();
      // Catching InterruptedException clears the interrupt flag, so it is set again for callers to
      // see.
      Thread.currentThread().interrupt();
    }
  }
}
