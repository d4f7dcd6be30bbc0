package io.proton.core.data.client;

import java.io.Closeable;
import java.io.IOException;

/** Reads a span of a block; positions are offsets in the block. */
public interface BlockReader extends Closeable {

  void initialize() throws IOException;

  /** Reads up to len bytes into buf at off, or returns -1 at the end of the span. */
  int read(byte[] buf, int off, int len) throws IOException;

  /** Skips up to n bytes and returns how many were skipped. */
  int skip(int n) throws IOException;

  int pos();
}
