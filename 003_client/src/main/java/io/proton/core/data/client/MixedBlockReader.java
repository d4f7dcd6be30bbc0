/*
 * Reads one slice of a block by splitting it into consecutive sub-ranges. Parts the data server
 * reports as cached are served through RemoteBlockReader, and the rest come from the backend
 * filesystem through RawBlockReader. initialize must run first: it loads the cached ranges from
 * DataCacher and sets the read position, which read, skip and the range-switching code all
 * advance. Bytes taken from the backend are counted from missPos, and that span is handed to
 * DataCacher.asyncCache when the next cached range opens or when the reader closes.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.CachedRanges;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MixedBlockReader implements BlockReader {
  private final Conf conf;

  private final ReadBlockRequest blockRequest;

  private final Endpoint endpoint;

  private final int offsetInBlock;

  /**
   * Exclusive end of the requested slice within the block.
   */
  private final int endOff;

  private final ConnPool<Endpoint, Peer> peerPool;

  private final BackendFS bfs;

  private final DataCacher dataCacher;

  private final BlockInfo blockInfo;

  private final AtomicBoolean closed = new AtomicBoolean(false);

  // All cached ranges for the block.
  private CachedRanges cachedRanges;

  // Current sub-range.
  private Range curRange;

  // Current sub reader such as RemoteBlockReader or RawBlockReader
  private BlockReader curReader;

  // >= 0 if current range is fetched from backend filesystem. (cold read). It is then used
  // for async cache the missed data from backend filesystem to data server.
  private int missPos = -1;
  private int missLen;

  // The read position in the block.
  private int readPos;

  public MixedBlockReader(ReadBlockRequest blockRequest,
      Endpoint endpoint, Conf conf,
      ConnPool<Endpoint, Peer> peerPool,
      BackendFS bfs,
      DataCacher dataCacher) {
    this.conf = conf;
    this.blockRequest = blockRequest;
    this.endpoint = endpoint;
    this.offsetInBlock = blockRequest.offsetInBlock();
    this.endOff = blockRequest.offsetInBlock() + blockRequest.length();
    this.peerPool = peerPool;
    this.bfs = bfs;
    this.dataCacher = dataCacher;

    // The only location is this reader's endpoint, so cache lookups and async cache requests go to
    // that host.
    this.blockInfo = BlockInfo.builder()
        .blockId(blockRequest.blockId())
        .numBytes(blockRequest.numBytes())
        .offset(blockRequest.offsetInFile())
        .locations(new BlockLocation[] { new BlockLocation(endpoint.host(), endpoint.port()) })
        .build();
  }

  @Override public void initialize() throws IOException {
    this.cachedRanges = dataCacher.cachedRanges(blockInfo);
    this.readPos = offsetInBlock;
  }

  @Override public int read(byte[] buf, int off, int len) throws IOException {
    checkState();
    Bytes.checkOverflow(buf, off, len);

    // Opens the next sub-reader when needed, even for a zero-length read.
    if (!hasMoreData()) {
      return -1;
    }

    if (len == 0) {
      return 0;
    }

    int read = curReader.read(buf, off, len);
    // Counts bytes that came from the backend so they can be cached later.
    if (missPos >= 0) {
      missLen += read;
    }
    readPos += read;
    return read;
  }

  @Override public int skip(int n) throws IOException {
    checkState();

    // Never moves past the end of the slice, and never past the end of the current sub-range, so
    // the result can be less than n.
    int toSkip = Math.min(n, endOff - readPos);
    // With no open sub-reader only the position moves; the next read opens a range at the new
    // position.
    if (curReader == null) {
      readPos += toSkip;
      return toSkip;
    }

    int skipped;
    if (curRange.end() - readPos > toSkip) {
      skipped = curReader.skip(toSkip);
      readPos += skipped;
      return skipped;
    } else {
      // The sub-reader is dropped only when it has reached the range end, so the next read opens
      // the following range.
      skipped = curReader.skip((int) (curRange.end() - readPos));
      if (curRange.end() > curReader.pos()) {
        readPos += skipped;
      } else {
        curReader.close();
        curReader = null;
        curRange = null;
        readPos += skipped;
      }
      return skipped;
    }
  }

  @Override public int pos() {
    checkState();
    return readPos;
  }

  public Endpoint endpoint() {
    return endpoint;
  }

  private boolean hasMoreData() throws IOException {
    if (readPos >= endOff) {
      return false;
    }

    // An exhausted sub-reader is closed before a new range is chosen.
    if (curRange != null && curRange.end() <= readPos) {
      Preconditions.checkNotNull(curRange, "Current reader must be null");
      curReader.close();
      curReader = null;
      curRange = null;
    }

    if (curRange != null) {
      return true;
    }

    openNextRange();
    return true;
  }

  private void openNextRange() throws IOException {
    // Find the cached range containing the read position.
    Range range = cachedRanges.cachedRange(readPos);
    if (range != null) {
      // Example: slice [0,100) with cached range [40,70). At position 40 this gives min(70,100)-40
      // = 30 bytes from the data server, and the 40 bytes read cold from the backend before it are
      // submitted as Range(0,40).
      int readLen = (int) (Math.min(range.end(), endOff) - readPos);
      curRange = Range.of(readPos, readLen);
      curReader = new RemoteBlockReader(request(curRange), endpoint, conf, peerPool);

      // If miss some data
      if (missPos >= 0 && missLen > 0) {
        dataCacher.asyncCache(blockRequest.src(), blockRequest.fileChecksum(), blockInfo, Range.of(missPos, missLen));
        missPos = -1;
        missLen = 0;
      }

    } else {
      Range nextCachedRange = cachedRanges.nextCachedRange(readPos);
      int readLen;
      if (nextCachedRange == null) {
        readLen = endOff - readPos;
      } else {
        // A cold sub-range stops where the next cached range starts. At position 0 with [40,70)
        // cached, it reads 40 bytes; at 70 with nothing cached after it, it reads the remaining
        // 30.
        readLen = (int) (Math.min(nextCachedRange.off(), endOff) - readPos);
      }
      curRange = Range.of(readPos, readLen);
      curReader = new RawBlockReader(request(curRange), bfs);
      missPos = readPos;
      missLen = 0;  // Reset missing bytes.
    }

    curReader.initialize();
  }

  /**
   * Keeps the block's identity and swaps in the sub-range, cast to int as block offsets are.
   */
  private ReadBlockRequest request(Range range) {
    return ReadBlockRequest.of(blockRequest.blockId(), blockRequest.src(), blockRequest.fileChecksum(),
        blockRequest.offsetInFile(), blockRequest.numBytes(), (int) range.off(), (int) range.len());
  }

  @Override public void close() throws IOException {
    if (!closed.compareAndSet(false, true)) {
      return;
    }

    if (curReader != null) {
      curReader.close();
    }

    // Cache the data missed by the last cold read.
    if (missPos >= 0 && missLen > 0) {
      dataCacher.asyncCache(blockRequest.src(), blockRequest.fileChecksum(), blockInfo, Range.of(missPos, missLen));
    }
  }

  /**
   * Guava throws IllegalStateException here once close has run.
   */
  protected void checkState() {
    Preconditions.checkState(!closed.get(), "MixedBlockReader is closed.");
  }
}
