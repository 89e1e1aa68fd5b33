package yhg.comm.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import yhg.comm.message.Message;

/**
 * Client-side counterpart of CommClientManager: one thread that reads messages from the server
 * until the stream fails.
 */
public class CommClient extends Thread {

  private Socket sock;
  private ObjectInputStream  in;
  private ObjectOutputStream out;
  private ICommClientEvent clientEvent;

  public CommClient (String host, int port) throws IOException {
    // Connects at once. The ObjectInputStream constructor below blocks until the server's stream
    // header arrives.
    sock = new Socket(host, port);
    // The server reads this stream's header before it writes its own, so output comes first.
    out = new ObjectOutputStream(sock.getOutputStream());
    in  = new ObjectInputStream(sock.getInputStream());
  }

  public void setClientEvent (ICommClientEvent evt) {
    clientEvent = evt;
  }

  /**
   * Ends on any read failure, including the peer closing or an unknown class, with no callback. A
   * null object written by the peer also ends it.
   */
  public void run () {
    Message msg = null;
    try {
      while ( (msg = (Message)in.readObject()) != null )
        clientEvent.onReceiveMessage(msg);
    } catch (IOException | ClassNotFoundException e) {
    } finally {
      try {
        // This closes the socket's input stream and with it the socket, so later send() calls
        // fail.
        in.close();
      } catch (IOException e1) { e1.printStackTrace(); }
    }
  }

  public void send (Message msg) throws IOException {
    // One message at a time on the stream; reset so a message sent again goes out with its
    // current fields, not as a reference to the copy the peer already has.
    synchronized (out) {
      out.writeObject(msg);
      out.reset();
    }
    // Raised on the caller's thread after the write and outside the lock. It is never raised if
    // the write throws.
    clientEvent.onSendMessage(msg);
  }

  public void close () throws IOException {
    sock.close();
  }
}
