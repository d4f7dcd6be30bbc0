/*
 * Hands out one DefaultDataClient per endpoint, created on first request. Each client uses a
 * blocking DataService stub whose calls go through a ProtonRpcChannel to that endpoint. close
 * closes every client and empties the map.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.core.ipc.ProtonRpcChannel;
import io.proton.shaded.proto.generated.DataServerProto.DataService;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One DataClient per data server IPC endpoint, shared between threads. */
public class DataClientGroup implements Closeable {

  private final Conf conf;

  private final Map<Endpoint, DataClient> clients = new ConcurrentHashMap<>();

  public DataClientGroup(Conf conf) {
    this.conf = conf;
  }

  public DataClient getClient(Endpoint endpoint) {
    // computeIfAbsent builds at most one client per endpoint, even when threads ask at the same
    // time.
    return clients.computeIfAbsent(endpoint,
        e -> new DefaultDataClient(conf, DataService.newBlockingStub(new ProtonRpcChannel(e))));
  }

  @Override public void close() throws IOException {
    for (DataClient client : clients.values()) {
      client.close();
    }
    clients.clear();
  }
}
