package io.proton.core.data.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Range;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.com.google.protobuf.TextFormat;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto.CachedRangesResponse;
import io.proton.shaded.proto.generated.DataServerProto.DataService.BlockingInterface;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DefaultDataClientTest {

  private final List<String> sent = new ArrayList<>();

  private final AtomicInteger failures = new AtomicInteger();

  /** Records each request; fails while failures are left, and answers cachedRanges with [0,4) and [8,12). */
  private final DataClient client = new DefaultDataClient(new Conf().set(ConfKeys.CLIENT_RPC_MAX_RETRIES, 2),
      (BlockingInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {BlockingInterface.class}, (proxy, method, args) -> {
            sent.add(method.getName() + " " + TextFormat.printer().shortDebugString((Message) args[1]));
            if (failures.getAndDecrement() > 0) {
              throw new ServiceException("down");
            }
            return method.getName().equals("cachedRanges") ? CachedRangesResponse.newBuilder()
                .addRanges(BaseProto.Range.newBuilder().setLen(4))
                .addRanges(BaseProto.Range.newBuilder().setOff(8).setLen(4)).build() : null;
          }));

  @Test void sendsWhatEachCallIsGivenAndMapsTheRanges() throws IOException {
    client.asyncCacheBlock(7, "/f", new byte[] {1}, 100, 64, Range.of(8, 16));
    client.evictBlock(7, "/f", new byte[] {1}, 100, 64);
    client.unpinBlock(7, 64);
    assertEquals(List.of(Range.of(0, 4), Range.of(8, 4)), client.cachedRanges(7, 64));
    assertEquals(List.of(
        "asyncCacheBlock block_id: 7 src: \"/f\" file_checksum: \"\\001\" block_offset_in_file: 100"
            + " block_num_bytes: 64 range { off: 8 len: 16 }",
        "evictBlock block_id: 7 src: \"/f\" file_checksum: \"\\001\" block_offset_in_file: 100 block_num_bytes: 64",
        "unpinBlock block_id: 7 block_num_bytes: 64",
        "cachedRanges block_id: 7 block_num_bytes: 64"), sent);
  }

  @Test void retriesAFailedCallThenThrows() throws IOException {
    failures.set(2);
    client.unpinBlock(7, 64);
    assertEquals(3, sent.size());
    failures.set(3);
    assertThrows(IOException.class, () -> client.unpinBlock(7, 64));
    assertEquals(6, sent.size());
  }
}
