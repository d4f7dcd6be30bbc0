package io.proton.common.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Typed settings: the value set for a key, else the key's default. */
public class Conf {

  private final Map<ConfKeys.Key<?>, Object> values = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public <T> T get(ConfKeys.Key<T> key) {
    return (T) values.getOrDefault(key, key.defaultValue);
  }

  public <T> Conf set(ConfKeys.Key<T> key, T value) {
    values.put(key, value);
    return this;
  }
}
