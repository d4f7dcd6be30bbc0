package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.core.data.peer.Peer;

import java.io.IOException;

/** Reads the request's span like RawBlockReader, but from a data server over a pooled Peer. */
public class RemoteBlockReader extends RawBlockReader {

  private final Endpoint endpoint;

  private final ConnPool<Endpoint, Peer> peerPool;

  private Peer peer;

  public RemoteBlockReader(ReadBlockRequest request, Endpoint endpoint, Conf conf, ConnPool<Endpoint, Peer> peerPool) {
    super(request, null);
    this.endpoint = endpoint;
    this.peerPool = peerPool;
  }

  /**
   * Sends block id, offset in block and length; the server answers true and the bytes, or false
   * and why it refuses.
   */
  @Override public void initialize() throws IOException {
    peer = peerPool.borrow(endpoint);
    peer.out().writeLong(request.blockId());
    peer.out().writeInt(request.offsetInBlock());
    peer.out().writeInt(request.length());
    peer.out().flush();
    if (!peer.in().readBoolean()) {
      throw new IOException(peer.in().readUTF());
    }
    in = peer.in();
  }

  /** A fully read Peer goes back to the pool; any other is closed. */
  @Override public void close() throws IOException {
    if (in != null && left() == 0) {
      peerPool.giveBack(endpoint, peer);
    } else if (peer != null) {
      peer.close();
    }
  }
}
