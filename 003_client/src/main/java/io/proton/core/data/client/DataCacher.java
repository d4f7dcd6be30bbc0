/*
 * Caches, per block id, the byte ranges that data servers report as cached, and sends background
 * requests asking data servers to cache ranges of a block. Both paths reach a server through a
 * DataClient from the shared DataClientGroup. The server is addressed by the location's host and
 * the configured IPC port, not the location's own port. After close, both public methods return
 * early, and cachedRanges answers an empty CachedRanges.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.CachedRanges;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Cache;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Caffeine;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCacher implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(DataCacher.class);

  // Block id ==> ranges
  private final Cache<Long, CachedRanges> blockCache;

  private final DataClientGroup clientGroup;

  private final int ipcPort;

  private final AtomicBoolean closed;

  // Thread pool for async caching blocks
  private final ExecutorService cachePool;

  public DataCacher(Conf conf) {
    this.blockCache = Caffeine.newBuilder()
        .maximumSize(conf.get(ConfKeys.CLIENT_DATA_CACHE_SIZE_FOR_CACHED_RANGES))
        .expireAfterWrite(conf.get(ConfKeys.CLIENT_DATA_EXPIRE_TIME_FOR_CACHED_RANGES), TimeUnit.MILLISECONDS)
        .build();
    this.clientGroup = new DataClientGroup(conf);
    this.ipcPort = conf.get(ConfKeys.DATA_SERVER_IPC_PORT);
    this.closed = new AtomicBoolean(false);
    // One worker thread with a queue bounded at 2048 tasks and no rejection handler. When the
    // queue is full, submit throws RejectedExecutionException, which asyncCache catches and logs,
    // dropping that request.
    this.cachePool = new ThreadPoolExecutor(1, 1,
        0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(2048),
        ThreadPools.newDaemonThreadFactory("block-async-cache"));
  }

  public void asyncCache(String src, byte[] checksum, BlockInfo block, Range range) {
    if (closed.get()) {
      return;
    }

    // Negative offsets and empty ranges are dropped without contacting any server.
    if (range.off() < 0 || range.len() <= 0) {
      return;
    }

    try {
      cachePool.submit(() -> {
        // Every replica location gets its own cache request. An IOException from one is logged at
        // debug level and the loop moves on to the next.
        for (BlockLocation l : block.locations()) {
          try {
            DataClient client = clientGroup.getClient(Endpoint.of(l.host(), ipcPort));
            client.asyncCacheBlock(block.blockId(), src, checksum, block.offset(), block.numBytes(), range);
          } catch (IOException e) {
            // Ignore
            LOG.debug("Failed to async cache block:{} at range:{}", block, range, e);
          }
        }
      });
    } catch (Throwable e) {
      // Try best
      LOG.info("Failed to submit async cache task", e);
    }
  }

  public CachedRanges cachedRanges(BlockInfo block) {
    if (closed.get()) {
      return CachedRanges.of();
    }

    if (block.locations() == null || block.locations().length == 0) {
      return CachedRanges.of();
    }

    // Only fully cached blocks are ever stored, so a hit here means the whole block is cached.
    CachedRanges ranges = blockCache.getIfPresent(block.blockId());
    if (ranges != null) {
      return ranges;
    }

    try {
      // Only the first location is asked. Any IOException makes the method answer an empty
      // CachedRanges without storing it.
      DataClient client = clientGroup.getClient(Endpoint.of(block.locations()[0].endpoint().host(), ipcPort));
      // A list of ranges
      ranges = CachedRanges.of(client.cachedRanges(block.blockId(), block.numBytes()));
    } catch (IOException e) {
      LOG.info("Failed to get cached ranges for block:{}", block);
      return CachedRanges.of();
    }

    // Partial answers are returned but not stored, so the next call for the same block asks the
    // server again; for a 100-byte block with 60 cached bytes nothing is put.
    if (ranges.cachedLen() == block.numBytes()) {
      blockCache.put(block.blockId(), ranges);
    }

    return ranges;
  }

  @Override public void close() {
    if (closed.compareAndSet(false, true)) {
      ThreadPools.shutdown(cachePool, 1L, TimeUnit.SECONDS);
    }

    // Runs on every call, not only the first, while the pool shutdown above runs once.
    CommonUtils.runQuietly(clientGroup::close);
  }
}
