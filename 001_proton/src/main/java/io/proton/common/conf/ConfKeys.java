package io.proton.common.conf;

/** The settings the client reads, each with its default. */
public final class ConfKeys {

  /** A setting of type T; keys are told apart by identity. */
  public static final class Key<T> {
    final T defaultValue;

    Key(T defaultValue) {
      this.defaultValue = defaultValue;
    }
  }

  public static final Key<Long> CLIENT_DATA_CACHE_SIZE_FOR_CACHED_RANGES = new Key<>(10_000L);

  /** In milliseconds. */
  public static final Key<Long> CLIENT_DATA_EXPIRE_TIME_FOR_CACHED_RANGES = new Key<>(60_000L);

  public static final Key<Integer> DATA_SERVER_IPC_PORT = new Key<>(9091);

  public static final Key<Integer> CLIENT_RPC_MAX_RETRIES = new Key<>(2);

  private ConfKeys() {}
}
