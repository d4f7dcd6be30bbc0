package io.proton.core.entity;

import io.proton.common.util.Range;

import java.util.List;

/** The cached ranges of a block, in block order. */
public record CachedRanges(List<Range> ranges) {

  public static CachedRanges of() {
    return new CachedRanges(List.of());
  }

  public static CachedRanges of(List<Range> ranges) {
    return new CachedRanges(ranges);
  }

  public long cachedLen() {
    return ranges.stream().mapToLong(Range::len).sum();
  }

  /** The range with off <= pos < end, else null. */
  public Range cachedRange(long pos) {
    return ranges.stream().filter(r -> r.off() <= pos && pos < r.end()).findFirst().orElse(null);
  }

  /** The first range that starts after pos, else null. */
  public Range nextCachedRange(long pos) {
    return ranges.stream().filter(r -> r.off() > pos).findFirst().orElse(null);
  }
}
