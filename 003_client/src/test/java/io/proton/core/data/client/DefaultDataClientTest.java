/*
 * Tests how DefaultDataClient retries unpinBlock. The stub is a dynamic proxy that counts every
 * call and throws ServiceException while its failure budget lasts.
 */
package io.proton.core.data.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.DataServerProto.DataService.BlockingInterface;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DefaultDataClientTest {

  @Test void retriesAFailedCallThenThrows() throws IOException {
    AtomicInteger calls = new AtomicInteger();
    // With two failures and two retries allowed, calls one and two fail and call three succeeds,
    // so the count reaches 3.
    AtomicInteger failures = new AtomicInteger(2);
    DataClient client = new DefaultDataClient(new Conf().set(ConfKeys.CLIENT_RPC_MAX_RETRIES, 2),
        (BlockingInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BlockingInterface.class}, (proxy, method, args) -> {
              calls.incrementAndGet();
              if (failures.getAndDecrement() > 0) {
                throw new ServiceException("down");
              }
              return null;
            }));
    client.unpinBlock(7, 64);
    assertEquals(3, calls.get());
    // Three failures outlast the two retries: calls 4, 5 and 6 all fail, so the client throws
    // IOException and the count ends at 6.
    failures.set(3);
    assertThrows(IOException.class, () -> client.unpinBlock(7, 64));
    assertEquals(6, calls.get());
  }
}
