/*
 * Wraps one socket in data streams for a request and answer exchange. Output is buffered, so a
 * writer must flush before waiting for the reply. close closes the socket, which also closes both
 * streams.
 */
package io.proton.core.data.peer;

import io.proton.common.util.Endpoint;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** One TCP connection to a data server's data port. */
public class Peer implements Closeable {

  private final Socket socket;

  private final DataInputStream in;

  private final DataOutputStream out;

  public Peer(Endpoint endpoint) throws IOException {
    this.socket = new Socket(endpoint.host(), endpoint.port());
    this.in = new DataInputStream(socket.getInputStream());
    // Buffering lets the small typed writes of one request leave together on flush.
    this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public DataInputStream in() { return in; }

  public DataOutputStream out() { return out; }

  @Override public void close() throws IOException {
    socket.close();
  }
}
