/*
 * Starts the in-memory server on ephemeral ports and writes a 16-byte temp file, then drives the
 * client classes against it. The tests cover DataClient calls, DataCacher asking several
 * locations, and MixedBlockReader mixing served bytes with file bytes.
 */
package io.proton.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.client.ConnPool;
import io.proton.core.data.client.DataCacher;
import io.proton.core.data.client.DataClient;
import io.proton.core.data.client.DataClientGroup;
import io.proton.core.data.client.MixedBlockReader;
import io.proton.core.data.client.ReadBlockRequest;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.CachedRanges;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataServerStandInTest {

  private DataServerStandIn server;

  private Conf conf;

  private String src;

  @BeforeEach void start(@TempDir Path dir) throws Exception {
    server = new DataServerStandIn("127.0.0.1", 0, 0);
    conf = new Conf().set(ConfKeys.DATA_SERVER_IPC_PORT, server.ipcSocket.getLocalPort());
    src = Files.writeString(dir.resolve("f"), "0123456789abcdef").toString();
  }

  @AfterEach void stop() throws Exception {
    server.close();
  }

  /** Returns once the cacher has asked every location. */
  private void cache(BlockInfo block, Range range) {
    try (DataCacher cacher = new DataCacher(conf)) {
      cacher.asyncCache(src, new byte[0], block, range);
    }
  }

  @Test void dataClientCachesListsEvictsAndUnpins() throws Exception {
    try (DataClientGroup group = new DataClientGroup(conf)) {
      DataClient client = group.getClient(Endpoint.of("127.0.0.1", server.ipcSocket.getLocalPort()));
      client.asyncCacheBlock(1, src, new byte[0], 2, 12, Range.of(3, 4));
      client.asyncCacheBlock(1, src, new byte[0], 2, 12, Range.of(7, 2));
      assertEquals(List.of(Range.of(3, 6)), client.cachedRanges(1, 12));
      client.evictBlock(1, src, new byte[0], 2, 12);
      assertEquals(List.of(), client.cachedRanges(1, 12));
      client.unpinBlock(1, 12);
      assertEquals(Set.of(1L), server.unpinned);
    }
  }

  @Test void dataCacherAsksEveryLocationAndKeepsOnlyFullAnswers() throws Exception {
    // Nothing listens on 127.0.0.2, and that does not stop the caching at 127.0.0.3.
    try (DataServerStandIn third = new DataServerStandIn("127.0.0.3", 0, server.ipcSocket.getLocalPort());
        DataCacher cacher = new DataCacher(conf)) {
      BlockInfo.Builder builder = BlockInfo.builder().blockId(2).numBytes(8).offset(4);
      BlockInfo block = builder.locations(new BlockLocation[] {new BlockLocation("127.0.0.1", 0),
          new BlockLocation("127.0.0.2", 0), new BlockLocation("127.0.0.3", 0)}).build();
      cache(block, Range.of(0, 4));
      assertEquals(CachedRanges.of(List.of(Range.of(0, 4))), cacher.cachedRanges(block));
      assertEquals(CachedRanges.of(),
          cacher.cachedRanges(builder.locations(new BlockLocation[] {new BlockLocation("127.0.0.2", 0)}).build()));
      assertEquals(CachedRanges.of(), cacher.cachedRanges(builder.locations(new BlockLocation[0]).build()));
      cache(block, Range.of(4, 4));
      assertEquals(CachedRanges.of(List.of(Range.of(0, 8))), cacher.cachedRanges(block));
      assertEquals("456789ab", new String(third.blocks.get(2L).data()));
      server.blocks.clear();
      assertEquals(CachedRanges.of(List.of(Range.of(0, 8))), cacher.cachedRanges(block));
      cacher.close();
      assertEquals(CachedRanges.of(), cacher.cachedRanges(block));
    }
  }

  @Test void mixedBlockReaderReadsCachedRangesFromTheServerAndCachesWhatItMissed() throws Exception {
    cache(BlockInfo.builder().blockId(3).numBytes(12).offset(2)
        .locations(new BlockLocation[] {new BlockLocation("127.0.0.1", 0)}).build(), Range.of(4, 4));
    // The file changes after [4, 8) of the block is cached, so the bytes show where each came from.
    Files.writeString(Path.of(src), "ABCDEFGHIJKLMNOP");
    byte[] buf = new byte[9];
    try (DataCacher cacher = new DataCacher(conf); ConnPool<Endpoint, Peer> peers = new ConnPool<>(Peer::new);
        MixedBlockReader reader = new MixedBlockReader(ReadBlockRequest.of(3, src, new byte[0], 2, 12, 0, 12),
            Endpoint.of("127.0.0.1", server.dataSocket.getLocalPort()), conf, peers, new BackendFS(), cacher)) {
      reader.initialize();
      assertEquals(2, reader.read(buf, 0, 2));
      // A skip stops at the end of the range it is in.
      assertEquals(2, reader.skip(4));
      assertEquals(1, reader.skip(1));
      assertEquals(5, reader.pos());
      for (int n = 2; n < 9; n += reader.read(buf, n, 9 - n)) {}
      assertEquals(-1, reader.read(buf, 0, 1));
    }
    // Block [0, 2) is file [2, 4), read after the rewrite, giving "CD". Block [5, 8) was cached
    // earlier from the old text, giving "789". Block [8, 12) is new file [10, 14), giving "KLMN".
    assertEquals("CD789KLMN", new String(buf));
    // What was read from the file, [0, 2) and [8, 12), is now cached too.
    assertEquals("{0, 1, 4, 5, 6, 7, 8, 9, 10, 11}", server.blocks.get(3L).cached().toString());
  }
}
