/*
 * Implements DataClient by turning each call into a protobuf request on a blocking RPC stub. Every
 * method wraps its work in RpcClientUtils.retryableRpcCall with the retry limit read from
 * configuration. Each method builds its request inside the callable, so nothing is shared between
 * calls.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Range;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class DefaultDataClient implements DataClient {

  private final DataServerProto.DataService.BlockingInterface stub;


  /**
   * Retry limit taken from CLIENT_RPC_MAX_RETRIES at construction and passed to every call.
   */
  private final int maxRetryTimes;

  public DefaultDataClient(Conf conf, DataServerProto.DataService.BlockingInterface stub) {
    this.stub = stub;
    this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES);
  }

  @Override public void asyncCacheBlock(long blockId, String src, byte[] fileChecksum, long offsetInFile, int numBytes,
      Range range) throws IOException {

    // The request carries the block's identity (id, source path, file checksum, offset of the
    // block in the file, block size) plus the range to cache. The server reply is ignored, and the
    // callable returns null only because it must return a value.
    RpcClientUtils.retryableRpcCall(() -> {
      DataServerProto.CacheBlockRequest request = DataServerProto.CacheBlockRequest.newBuilder()
          .setBlockId(blockId)
          .setSrc(src)
          .setFileChecksum(ByteString.copyFrom(fileChecksum))
          .setBlockOffsetInFile(offsetInFile)
          .setBlockNumBytes(numBytes)
          .setRange(BaseProto.Range.newBuilder().setOff(range.off()).setLen(range.len()).build())
          .build();
      stub.asyncCacheBlock(ProtonRpcController.DEFAULT, request);
      return null;
    }, maxRetryTimes);
  }

  /**
   * Uses the same identity fields as the cache request but no range, so it addresses the whole
   * block.
   */
  @Override public void evictBlock(long blockId, String src, byte[] fileChecksum, long offsetInFile, int numBytes)
      throws IOException {
    RpcClientUtils.retryableRpcCall(() -> {
      DataServerProto.EvictBlockRequest request = DataServerProto.EvictBlockRequest.newBuilder()
          .setBlockId(blockId)
          .setSrc(src)
          .setFileChecksum(ByteString.copyFrom(fileChecksum))
          .setBlockOffsetInFile(offsetInFile)
          .setBlockNumBytes(numBytes)
          .build();
      stub.evictBlock(ProtonRpcController.DEFAULT, request);
      return null;
    }, maxRetryTimes);
  }

  /**
   * Only id and size are sent here, unlike the cache and evict requests.
   */
  @Override public void unpinBlock(long blockId, int numBytes) throws IOException {
    RpcClientUtils.retryableRpcCall(() -> {
      DataServerProto.UnpinBlockRequest request = DataServerProto.UnpinBlockRequest.newBuilder()
          .setBlockId(blockId)
          .setBlockNumBytes(numBytes)
          .build();

      stub.unpinBlock(ProtonRpcController.DEFAULT, request);
      return null;
    }, maxRetryTimes);
  }

  @Override public List<Range> cachedRanges(long blockId, int numBytes) throws IOException {
    return RpcClientUtils.retryableRpcCall(() -> {
      DataServerProto.CachedRangesRequest request = DataServerProto.CachedRangesRequest.newBuilder()
          .setBlockId(blockId)
          .setBlockNumBytes(numBytes)
          .build();

      DataServerProto.CachedRangesResponse response = stub.cachedRanges(ProtonRpcController.DEFAULT, request);
      // Each protobuf range becomes a Range with the same offset and length, keeping the server's
      // order.
      return response.getRangesList().stream()
          .map(t -> Range.of(t.getOff(), t.getLen()))
          .collect(Collectors.toList());
    }, maxRetryTimes);
  }

  /**
   * Nothing is released; the stub is given by the caller and left open.
   */
  @Override public void close() throws IOException {
    // No-op
  }
}
