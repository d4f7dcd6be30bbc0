/*
 * Serves DataService calls on the IPC socket and block reads on the data socket, entirely from
 * memory, with each connection on a pooled thread. asyncCacheBlock copies a range of the backend
 * file into the block's array and marks those bytes in a BitSet. A read is answered only when
 * every requested byte is marked. cachedRanges turns the runs of set bits into ranges.
 */
package io.proton.stubs;

import io.proton.core.bfs.BackendFS;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.com.google.protobuf.Descriptors.MethodDescriptor;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.com.google.protobuf.TextFormat;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the data server, which can't be had here; keeps all in memory. Serves DataService on
 * the IPC port and reads on the data port. Args: [host (127.0.0.1)] [data port (9090)] [IPC port (9091)].
 */
public class DataServerStandIn implements DataServerProto.DataService.BlockingInterface, Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(DataServerStandIn.class);

  /** A block's bytes and which of them are cached. */
  record Block(byte[] data, BitSet cached) {}

  private interface Handler {
    void serve(Socket socket) throws IOException;
  }

  final Map<Long, Block> blocks = new ConcurrentHashMap<>();

  final Set<Long> unpinned = ConcurrentHashMap.newKeySet();

  final ServerSocket dataSocket;

  final ServerSocket ipcSocket;

  private final BackendFS bfs = new BackendFS();

  private final ExecutorService threads = Executors.newCachedThreadPool();

  private final BlockingService service = DataServerProto.DataService.newReflectiveBlockingService(this);

  public DataServerStandIn(String host, int dataPort, int ipcPort) throws IOException {
    dataSocket = new ServerSocket(dataPort, 50, InetAddress.getByName(host));
    ipcSocket = new ServerSocket(ipcPort, 50, InetAddress.getByName(host));
    accept(dataSocket, this::serveReads);
    accept(ipcSocket, this::serveCall);
    LOG.info("Listening on {}: data port {}, IPC port {}", host, dataSocket.getLocalPort(), ipcSocket.getLocalPort());
  }

  public static void main(String[] args) throws IOException {
    new DataServerStandIn(args.length > 0 ? args[0] : "127.0.0.1",
        args.length > 1 ? Integer.parseInt(args[1]) : 9090, args.length > 2 ? Integer.parseInt(args[2]) : 9091);
  }

  private void accept(ServerSocket server, Handler handler) {
    threads.execute(() -> {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          threads.execute(() -> {
            try (socket) {
              handler.serve(socket);
            } catch (IOException e) {
              LOG.debug("Connection ended", e);
            }
          });
        } catch (IOException e) {
          LOG.debug("Stopped accepting", e);
        }
      }
    });
  }

  private void serveCall(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    MethodDescriptor method = service.getDescriptorForType().findMethodByName(in.readUTF());
    Message request = service.getRequestPrototype(method).getParserForType().parseDelimitedFrom(in);
    LOG.info("{} {}", method.getName(), TextFormat.printer().shortDebugString(request));
    try {
      Message response = service.callBlockingMethod(method, null, request);
      out.writeBoolean(true);
      response.writeDelimitedTo(out);
    } catch (ServiceException | RuntimeException e) {
      LOG.info("{} failed", method.getName(), e);
      out.writeBoolean(false);
      out.writeUTF(String.valueOf(e.getMessage()));
    }
  }

  /** Until the peer closes: block id, offset and length in; true and the bytes, or false, out. */
  private void serveReads(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    while (true) {
      long blockId = in.readLong();
      int off = in.readInt();
      int end = off + in.readInt();
      Block block = blocks.get(blockId);
      boolean held = block != null && block.cached().nextClearBit(off) >= end;
      LOG.info("Read block {} [{}, {}): {}", blockId, off, end, held ? "served" : "refused, not cached");
      out.writeBoolean(held);
      if (held) {
        out.write(block.data(), off, end - off);
      } else {
        out.writeUTF("Not cached");
      }
      out.flush();
    }
  }

  @Override public DataServerProto.CacheBlockResponse asyncCacheBlock(RpcController controller,
      DataServerProto.CacheBlockRequest request) throws ServiceException {
    int off = (int) request.getRange().getOff();
    int len = (int) request.getRange().getLen();
    Block block = blocks.computeIfAbsent(request.getBlockId(),
        id -> new Block(new byte[request.getBlockNumBytes()], new BitSet()));
    try (InputStream in = bfs.open(request.getSrc(), request.getBlockOffsetInFile() + off)) {
      block.cached().set(off, off + in.readNBytes(block.data(), off, len));
    } catch (IOException e) {
      throw new ServiceException(e);
    }
    return DataServerProto.CacheBlockResponse.getDefaultInstance();
  }

  @Override public DataServerProto.EvictBlockResponse evictBlock(RpcController controller,
      DataServerProto.EvictBlockRequest request) {
    blocks.remove(request.getBlockId());
    return DataServerProto.EvictBlockResponse.getDefaultInstance();
  }

  @Override public DataServerProto.UnpinBlockResponse unpinBlock(RpcController controller,
      DataServerProto.UnpinBlockRequest request) {
    unpinned.add(request.getBlockId());
    return DataServerProto.UnpinBlockResponse.getDefaultInstance();
  }

  /** In order, touching ranges joined. */
  @Override public DataServerProto.CachedRangesResponse cachedRanges(RpcController controller,
      DataServerProto.CachedRangesRequest request) {
    DataServerProto.CachedRangesResponse.Builder response = DataServerProto.CachedRangesResponse.newBuilder();
    Block block = blocks.get(request.getBlockId());
    BitSet cached = block == null ? new BitSet() : block.cached();
    for (int off = cached.nextSetBit(0); off >= 0; off = cached.nextSetBit(cached.nextClearBit(off))) {
      response.addRanges(BaseProto.Range.newBuilder().setOff(off).setLen(cached.nextClearBit(off) - off));
    }
    return response.build();
  }

  @Override public void close() throws IOException {
    dataSocket.close();
    ipcSocket.close();
    threads.shutdownNow();
  }
}
