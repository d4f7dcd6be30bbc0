package io.proton.core.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.proton.common.util.Range;

import java.util.List;

import org.junit.jupiter.api.Test;

class CachedRangesTest {

  @Test void findsTheRangeAtAndAfterAPosition() {
    Range first = Range.of(10, 10);
    Range second = Range.of(30, 10);
    CachedRanges ranges = CachedRanges.of(List.of(first, second));
    assertEquals(20, ranges.cachedLen());
    assertEquals(first, ranges.cachedRange(10));
    assertEquals(first, ranges.cachedRange(19));
    assertNull(ranges.cachedRange(20));
    assertNull(ranges.cachedRange(9));
    assertEquals(first, ranges.nextCachedRange(0));
    assertEquals(second, ranges.nextCachedRange(10));
    assertNull(ranges.nextCachedRange(30));
    assertEquals(0, CachedRanges.of().cachedLen());
  }
}
