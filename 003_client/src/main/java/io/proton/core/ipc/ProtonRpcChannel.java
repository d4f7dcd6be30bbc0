/*
 * Carries blocking protobuf calls over plain sockets, with one connection opened and closed per
 * call. It writes the method name with writeUTF, then the request with a length prefix. It then
 * reads a boolean: true is followed by a length-prefixed response parsed with responsePrototype's
 * parser, and false by an error text. The controller argument is not used.
 */
package io.proton.core.ipc;

import io.proton.common.util.Endpoint;
import io.proton.shaded.com.google.protobuf.BlockingRpcChannel;
import io.proton.shaded.com.google.protobuf.Descriptors.MethodDescriptor;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends each call over a new TCP connection: method name and request in; true and the response, or
 * false and why, out.
 */
public class ProtonRpcChannel implements BlockingRpcChannel {

  private final Endpoint endpoint;

  public ProtonRpcChannel(Endpoint endpoint) {
    this.endpoint = endpoint;
  }

  @Override public Message callBlockingMethod(MethodDescriptor method, RpcController controller, Message request,
      Message responsePrototype) throws ServiceException {
    try (Socket socket = new Socket(endpoint.host(), endpoint.port())) {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeUTF(method.getName());
      // The socket's output stream is not wrapped in a buffer, so the bytes are already sent and
      // no flush is needed before reading.
      request.writeDelimitedTo(out);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      if (!in.readBoolean()) {
        // A refusal becomes a ServiceException carrying the server's text.
        throw new ServiceException(in.readUTF());
      }
      return responsePrototype.getParserForType().parseDelimitedFrom(in);
    } catch (IOException e) {
      // Connection, write and parse failures are wrapped as well, so callers only ever see
      // ServiceException.
      throw new ServiceException(e);
    }
  }
}
