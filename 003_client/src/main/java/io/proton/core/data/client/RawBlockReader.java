/*
 * Reads a block span straight from the backend file. pos starts at offsetInBlock and rises to
 * offsetInBlock + length. initialize opens the file at offsetInFile + pos. Both read and skip are
 * capped by left(), so neither goes past the span's end.
 */
package io.proton.core.data.client;

import io.proton.core.bfs.BackendFS;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the request's span of a block from the backend file src, at offsetInFile plus the position
 * in the block.
 */
public class RawBlockReader implements BlockReader {

  protected final ReadBlockRequest request;

  private final BackendFS bfs;

  protected InputStream in;

  private int pos;

  public RawBlockReader(ReadBlockRequest request, BackendFS bfs) {
    this.request = request;
    this.bfs = bfs;
    this.pos = request.offsetInBlock();
  }

  @Override public void initialize() throws IOException {
    in = bfs.open(request.src(), request.offsetInFile() + pos);
  }

  @Override public int read(byte[] buf, int off, int len) throws IOException {
    // Once the span is used up, -1 is returned without touching the stream.
    if (left() == 0) {
      return -1;
    }
    int read = in.read(buf, off, Math.min(len, left()));
    // A stream end before the span is used up means the file is shorter than the request expects.
    if (read < 0) {
      throw new EOFException("Backend file ended");
    }
    pos += read;
    return read;
  }

  @Override public int skip(int n) throws IOException {
    int skipped = (int) in.skip(Math.min(n, left()));
    pos += skipped;
    return skipped;
  }

  @Override public int pos() {
    return pos;
  }

  protected int left() {
    // Example: offsetInBlock 4, length 6 and pos 7 leave 4 + 6 - 7 = 3 bytes.
    return request.offsetInBlock() + request.length() - pos;
  }

  @Override public void close() throws IOException {
    // in is still null if initialize was never called or failed while opening.
    if (in != null) {
      in.close();
    }
  }
}
