package io.proton.core.data.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.CachedRanges;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With no data server listening, everything comes from the backend file.
 */
class MixedBlockReaderTest {

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test void cachedRangesIsEmptyWithoutLocationsOrServer() throws IOException {
    Conf conf = new Conf().set(ConfKeys.DATA_SERVER_IPC_PORT, freePort());
    try (DataCacher cacher = new DataCacher(conf)) {
      BlockInfo.Builder block = BlockInfo.builder().blockId(1).numBytes(8);
      assertEquals(CachedRanges.of(), cacher.cachedRanges(block.locations(new BlockLocation[0]).build()));
      assertEquals(CachedRanges.of(),
          cacher.cachedRanges(block.locations(new BlockLocation[] {new BlockLocation("127.0.0.1", 1)}).build()));
    }
  }

  @Test void readsTheSpanFromTheBackendFile(@TempDir Path dir) throws IOException {
    byte[] data = new byte[64];
    Arrays.setAll(new int[64], i -> data[i] = (byte) i);
    Path file = Files.write(dir.resolve("f"), data);
    Conf conf = new Conf().set(ConfKeys.DATA_SERVER_IPC_PORT, freePort());
    // The block starts at 5 in the file; the span is [3, 13) of the block, so bytes [8, 18) of the file.
    try (DataCacher cacher = new DataCacher(conf); ConnPool<Endpoint, Peer> pool = new ConnPool<>(Peer::new);
        MixedBlockReader reader = new MixedBlockReader(ReadBlockRequest.of(2, file.toString(), new byte[0], 5, 40, 3,
            10), Endpoint.of("127.0.0.1", freePort()), conf, pool, new BackendFS(), cacher)) {
      reader.initialize();
      byte[] buf = new byte[16];
      assertEquals(4, reader.read(buf, 0, 4));
      assertEquals(7, reader.pos());
      assertEquals(3, reader.skip(3));
      assertEquals(10, reader.pos());
      assertEquals(3, reader.read(buf, 4, 12));
      assertEquals(-1, reader.read(buf, 7, 1));
      assertEquals(13, reader.pos());
      assertArrayEquals(new byte[] {8, 9, 10, 11, 15, 16, 17}, Arrays.copyOf(buf, 7));
    }
  }
}
