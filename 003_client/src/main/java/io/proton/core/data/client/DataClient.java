package io.proton.core.data.client;

import io.proton.common.util.Range;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Client to one data server for caching, evicting and listing a block's cached data. Every call
 * may throw IOException when the RPC fails.
 */
public interface DataClient extends Closeable {

  /**
   * Cache the given range of the block in background.
   *
   * @param range range to cache
   */
  void asyncCacheBlock(long blockId, String src, byte[] fileChecksum, long offsetInFile, int numBytes, Range range)
      throws IOException;

  /**
   * Evict the data of the block.
   *
   * @param blockId     planned to be evicted block id.
   * @param numBytes    size of the block being evicted.
   */
  void evictBlock(long blockId, String src, byte[] fileChecksum, long offsetInFile, int numBytes) throws IOException;

  /**
   * Notify the data server that the block is not pinned any more.
   *
   * @param blockId blockId
   * @param numBytes block bytes
   */
  void unpinBlock(long blockId, int numBytes) throws IOException;

  /**
   * List all cached ranges for block.
   *
   * @param blockId blockId
   * @param numBytes block bytes
   * @return list of all ranges
   */
  List<Range> cachedRanges(long blockId, int numBytes) throws IOException;
}
