package io.proton.core.bfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

/**
 * The backend filesystem that holds the files whose blocks are cached: here the local one, and a
 * src is a path.
 */
public class BackendFS {

  /** Opens src for reading from pos. */
  public InputStream open(String src, long pos) throws IOException {
    return Channels.newInputStream(FileChannel.open(Path.of(src)).position(pos));
  }
}
