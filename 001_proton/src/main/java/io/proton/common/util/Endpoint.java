package io.proton.common.util;

/** A host and port. */
public record Endpoint(String host, int port) {

  public static Endpoint of(String host, int port) {
    return new Endpoint(host, port);
  }
}
