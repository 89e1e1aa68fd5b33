/*
 * Runs one side of a console chat, picked by the first argument. The server registers its
 * callbacks, then starts; every client entry, departure and received message is printed and passed
 * to relay, which stamps the sender's number on it and sends it to the other clients. The client
 * starts its receiving thread first, then sends each line typed, so incoming messages print while
 * the user is typing.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import yhg.comm.client.CommClient;
import yhg.comm.client.ICommClientEvent;
import yhg.comm.message.MSGChat;
import yhg.comm.message.MSGEnterClient;
import yhg.comm.message.MSGLeaveClient;
import yhg.comm.message.Message;
import yhg.comm.server.CommClientManager;
import yhg.comm.server.CommServer;
import yhg.comm.server.ICommClientManagerEvent;
import yhg.comm.server.ICommServerEvent;

/**
 * Example chat. `server PORT` relays each client's messages to the others, numbered with the
 * sender's client number; `client HOST PORT` sends each line of standard input and prints what
 * it receives.
 */
public class Chat {

  public static void main (String[] args) throws IOException {
    // Any first argument other than "server" runs the client, so "server 5000" listens on 5000 and
    // "client localhost 5000" connects to it; with too few arguments the array index throws.
    if (args[0].equals("server")) server(Integer.parseInt(args[1]));
    else client(args[1], Integer.parseInt(args[2]));
  }

  static void server (int port) throws IOException {
    CommServer server = new CommServer(port);
    server.setServerEvent(new ICommServerEvent() {
      public void onEnterClient (CommClientManager cm) {
        int num = server.getClientNumber(cm);
        System.out.println("enter " + num);
        // Others learn of the entry through a message carrying the new client's number, which the
        // client prints as "client N entered".
        relay(server, num, new MSGEnterClient());
      }
      public void onLeaveClient (CommClientManager cm) {
        int num = server.getClientNumber(cm);
        System.out.println("leave " + num);
        // The number is read inside the callback, while the leaving client is still numbered.
        relay(server, num, new MSGLeaveClient());
      }
    });
    server.setClientManagerEvent(new ICommClientManagerEvent() {
      public void onReceiveMessage (CommClientManager cm, Message msg) {
        int num = server.getClientNumber(cm);
        System.out.println(num + ": " + msg);
        // The received object itself is renumbered and forwarded; sendAll skips num, so the sender
        // doesn't get its own line back.
        relay(server, num, msg);
      }
      public void onSendMessage (CommClientManager cm, Message msg) {}
    });
    server.start();
  }

  /** Numbers msg with its sender's client number and sends it to every other client. */
  static void relay (CommServer server, int num, Message msg) {
    msg.setNumber(num);
    try {
      // These callback methods declare no checked exceptions, so a send failure is printed and the
      // callback returns normally.
      server.sendAll(num, msg);
    } catch (IOException e) { e.printStackTrace(); }
  }

  static void client (String host, int port) throws IOException {
    CommClient client = new CommClient(host, port);
    client.setClientEvent(new ICommClientEvent() {
      public void onSendMessage (Message msg) {}
      public void onReceiveMessage (Message msg) {
        switch (msg.getType()) {
          // Types other than these three are ignored, and the printed number is the one relay set
          // on the server.
          case Message.type_MSGChat: System.out.println(msg.getNumber() + ": " + msg); break;
          case Message.type_MSGEnterClient: System.out.println("client " + msg.getNumber() + " entered"); break;
          case Message.type_MSGLeaveClient: System.out.println("client " + msg.getNumber() + " left"); break;
        }
      }
    });
    client.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    // readLine returns null at end of input, which ends the loop.
    while ((line = in.readLine()) != null) {
      MSGChat msg = new MSGChat();
      msg.setMessage(line);
      client.send(msg);
    }
    // Closing the socket makes the reader thread's blocked readObject throw, ending its run.
    client.close();
  }
}
