package io.proton.example;

import io.proton.common.VersionInfo;
import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFS;
import io.proton.core.data.client.ConnPool;
import io.proton.core.data.client.DataCacher;
import io.proton.core.data.client.MixedBlockReader;
import io.proton.core.data.client.ReadBlockRequest;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads [offset, offset + length) of a file, one block, through the data server at 127.0.0.1:9090.
 * Args: file offset length.
 */
public class ReadFile {

  public static void main(String[] args) throws IOException {
    VersionInfo.logVersion();
    String src = Path.of(args[0]).toAbsolutePath().toString();
    int numBytes = (int) Files.size(Path.of(src));
    int off = Integer.parseInt(args[1]);
    int len = Integer.parseInt(args[2]);
    // The block id is taken from the path, so two files are two blocks.
    long blockId = src.hashCode();
    Endpoint endpoint = Endpoint.of("127.0.0.1", 9090);
    Conf conf = new Conf();
    byte[] buf = new byte[len];
    // The resources close in reverse order: reader first, then the peer pool, then the cacher.
    try (DataCacher cacher = new DataCacher(conf); ConnPool<Endpoint, Peer> peers = new ConnPool<>(Peer::new);
        MixedBlockReader reader = new MixedBlockReader(ReadBlockRequest.of(blockId, src, new byte[0], 0, numBytes,
            off, len), endpoint, conf, peers, new BackendFS(), cacher)) {
      // The block's only location is the same endpoint the reader uses.
      System.out.println("Cached ranges: " + cacher.cachedRanges(BlockInfo.builder().blockId(blockId)
          .numBytes(numBytes).locations(new BlockLocation[] {new BlockLocation(endpoint.host(), endpoint.port())}).build()).ranges());
      reader.initialize();
      // read may return fewer bytes than asked, so the loop repeats, moving n forward by each
      // count until len bytes are in buf.
      for (int n = 0; n < len; n += reader.read(buf, n, len - n)) {}
    }
    // new String decodes the bytes with the platform charset.
    System.out.println("Read [" + off + ", " + (off + len) + "): " + new String(buf));
  }
}
