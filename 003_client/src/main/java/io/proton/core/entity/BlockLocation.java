package io.proton.core.entity;

import io.proton.common.util.Endpoint;

/** A data server that holds a block, at its data port. */
public record BlockLocation(String host, int port) {

  public Endpoint endpoint() {
    return Endpoint.of(host, port);
  }
}
