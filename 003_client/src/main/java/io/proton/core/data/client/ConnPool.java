/*
 * Pools connections by key, with one concurrent queue of idle connections per key. borrow takes an
 * idle connection or opens a new one through the Opener, and giveBack queues it for reuse. close
 * closes only the connections that are idle at that moment; borrowed ones are not tracked.
 */
package io.proton.core.data.client;

import io.proton.common.util.CommonUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Keyed pool of connections: borrow opens one for the key when none is idle, giveBack keeps it. */
public class ConnPool<K, V extends Closeable> implements Closeable {

  public interface Opener<K, V> {
    V open(K key) throws IOException;
  }

  private final Opener<K, V> opener;

  private final Map<K, Queue<V>> idle = new ConcurrentHashMap<>();

  public ConnPool(Opener<K, V> opener) {
    this.opener = opener;
  }

  public V borrow(K key) throws IOException {
    V conn = idle(key).poll();
    // The number of connections opened per key has no limit: a new one is opened whenever the
    // queue is empty.
    return conn != null ? conn : opener.open(key);
  }

  public void giveBack(K key, V conn) {
    idle(key).add(conn);
  }

  private Queue<V> idle(K key) {
    // computeIfAbsent creates each key's queue once, so concurrent borrowers and returners share
    // the same queue.
    return idle.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>());
  }

  @Override public void close() {
    idle.values().forEach(q -> q.forEach(conn -> CommonUtils.runQuietly(conn::close)));
    idle.clear();
  }
}
