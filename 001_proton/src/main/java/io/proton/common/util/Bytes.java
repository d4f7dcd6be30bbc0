package io.proton.common.util;

import java.util.Objects;

public final class Bytes {

  private Bytes() {}

  /** Throws IndexOutOfBoundsException unless [off, off + len) lies inside buf. */
  public static void checkOverflow(byte[] buf, int off, int len) {
    Objects.checkFromIndexSize(off, len, buf.length);
  }
}
