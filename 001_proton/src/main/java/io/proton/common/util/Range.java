package io.proton.common.util;

/** The bytes [off, off + len). */
public record Range(long off, long len) {

  public static Range of(long off, long len) {
    return new Range(off, len);
  }

  public long end() {
    return off + len;
  }
}
