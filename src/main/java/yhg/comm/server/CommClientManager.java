/*
 * Serves one connected socket on its own thread. The constructor opens object streams whose reader
 * resolves only allowed classes. run reads Messages and hands each to the ICommClientManagerEvent,
 * and send writes Messages one at a time. setClientManagerEvent must be called before start or
 * send, since both use cmEvent directly. When reading stops, the input stream is closed and the
 * owning CommServer is told through onLeaveClient.
 */
package yhg.comm.server;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.Socket;

import yhg.comm.message.Message;

public class CommClientManager extends Thread {

  private Socket sock;
  private ObjectInputStream  in;
  private ObjectOutputStream out;
  private ICommClientManagerEvent cmEvent;
  private CommServer server;
  private InetAddress address;

  public CommClientManager (CommServer server, Socket sock) throws IOException {
    this.sock = sock;
    this.server = server;
    in  = new ObjectInputStream(sock.getInputStream()) {
      @Override
      protected Class<?> resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Resolve normally, then refuse any class isPermittedClass rejects, so no object of it is
        // built.
        Class<?> c = super.resolveClass(desc);
        if (!isPermittedClass(c))
          throw new InvalidClassException(desc.getName(), "class not permitted in a message");
        return c;
      }
    };
    out = new ObjectOutputStream(sock.getOutputStream());
    // This is the server's own end of the connection, not the peer's address.
    this.address = sock.getLocalAddress();
  }

  /**
   * Arrays are judged by their element type, so String[][] reduces to java.lang.String and passes,
   * while java.util.ArrayList fails.
   */
  private static boolean isPermittedClass (Class<?> c) {
    while (c.isArray()) c = c.getComponentType();
    if (c.isPrimitive() || Message.class.isAssignableFrom(c)) return true;
    String name = c.getName();
    String msgPkg = Message.class.getName().substring(0, Message.class.getName().lastIndexOf('.') + 1);
    // The dot check excludes subpackages: a class in yhg.comm.message.x has a dot after the
    // prefix.
    if (name.startsWith(msgPkg) && name.indexOf('.', msgPkg.length()) < 0) return true;
    return name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
  }

  public void setClientManagerEvent (ICommClientManagerEvent evt) {
    cmEvent = evt;
  }

  public void run () {
    Message msg = null;
    try {
      // Reading a null ends the loop. End of stream ends it through IOException instead.
      while ( (msg = (Message)in.readObject()) != null )
        cmEvent.onReceiveMessage(this, msg);
    } catch (IOException e) {
    } catch (ClassNotFoundException e) {
    } finally {
      try {
        in.close();
      } catch (IOException e1) { e1.printStackTrace(); }
      // In finally, so the server drops this client however reading ends.
      server.onLeaveClient(this);
    }
  }

  public void send (Message msg) throws IOException {
    // One message at a time on the stream; reset so a message sent again goes out with its
    // current fields, not as a reference to the copy the peer already has.
    synchronized (out) {
      out.writeObject(msg);
      out.reset();
    }
    cmEvent.onSendMessage(this, msg);
  }

  public Socket getSocket () { return this.sock; }

  public InetAddress getLocalAddress () {
    return this.address;
  }
}
