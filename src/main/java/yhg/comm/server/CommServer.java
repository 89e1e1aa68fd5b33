package yhg.comm.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yhg.comm.message.Message;

/**
 * Accepts connections and indexes clients by their position in clientList.
 */
public class CommServer extends Thread {

  private List<CommClientManager> clientList
    = Collections.synchronizedList(new ArrayList<CommClientManager>());
  private ServerSocket server;
  private ICommClientManagerEvent clientManagerEvent;
  private ICommServerEvent serverEvent;

  public CommServer (int port) throws IOException {
    server = new ServerSocket(port);
  }

  public void setClientManagerEvent (ICommClientManagerEvent evt) {
    clientManagerEvent = evt;
  }

  public void setServerEvent (ICommServerEvent evt) {
    serverEvent = evt;
  }

  public void run () {
    Socket clientSock;
    CommClientManager client;
    System.out.println("-- start server --");
    while (true) {
      try {
        // A failing accept closes the listening socket and stops this thread for good.
        clientSock = server.accept();
        try {
          client = new CommClientManager(this, clientSock);
        } catch (IOException e) {
          // A client that fails before its stream header is dropped; the server keeps accepting.
          clientSock.close();
          continue;
        }
        clientList.add(client);
        client.setClientManagerEvent(clientManagerEvent);
        // serverEvent is called after the handler is wired but before it is started, so it can
        // send but receives nothing yet.
        serverEvent.onEnterClient(client);
        client.start();
      } catch (IOException e) {
        try {
          server.close();
          System.out.println("-- close server --");
        } catch (IOException e1) { e1.printStackTrace(); }
        break;
      }
    }
  }

  public void sendAll (Message msg) throws IOException {
    // The list stays locked for the whole loop, so a client leaving waits until it ends.
    synchronized (clientList) {
      for (int i=0;i<clientList.size();i++)
        clientList.get(i).send(msg);
    }
  }

  /**
   * num is an index into clientList and changes when an earlier client leaves.
   */
  public void sendAll (int num, Message msg) throws IOException {
    synchronized (clientList) {
      for (int i=0;i<clientList.size();i++)
        if (i!=num) clientList.get(i).send(msg);
    }
  }

  public void sendTo (int num, Message msg) throws IOException {
    clientList.get(num).send(msg);
  }

  public int getClientNumber (CommClientManager cm) {
    // Returns -1 once the client has been removed.
    return clientList.indexOf(cm);
  }

  protected void onLeaveClient (CommClientManager cm) {
    // Called before removal, so the client's index is still valid inside the callback.
    serverEvent.onLeaveClient(cm);
    clientList.remove(cm);
  }

}
