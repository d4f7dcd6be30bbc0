/*
 * A single shared RpcController that holds no state. Its methods do nothing or report no failure
 * and no cancel, so errors reach callers only as exceptions from the call.
 */
package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.RpcCallback;
import io.proton.shaded.com.google.protobuf.RpcController;

/** An RpcController without state, shared by all calls: a failed call throws ServiceException. */
public final class ProtonRpcController implements RpcController {

  public static final ProtonRpcController DEFAULT = new ProtonRpcController();

  private ProtonRpcController() {}

  @Override public void reset() {}

  @Override public boolean failed() { return false; }

  @Override public String errorText() { return null; }

  @Override public void startCancel() {}

  /**
   * The reason is dropped; failed() still returns false afterwards.
   */
  @Override public void setFailed(String reason) {}

  @Override public boolean isCanceled() { return false; }

  @Override public void notifyOnCancel(RpcCallback<Object> callback) {}
}
