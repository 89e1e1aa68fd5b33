/*
 * Checks CommServer and CommClient end to end over localhost. Each test starts a server on a port
 * found by binding a ServerSocket to port 0 and releasing it, connects clients, and watches every
 * callback through recorders that push into blocking queues. next() waits up to ten seconds per
 * event, so a missing callback fails the test instead of hanging, under the class-wide
 * thirty-second limit. Tests read the queues in the order events are expected, so an assertion
 * also checks arrival order.
 */
package yhg.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import yhg.comm.client.CommClient;
import yhg.comm.client.ICommClientEvent;
import yhg.comm.message.MSGBoolean;
import yhg.comm.message.MSGChat;
import yhg.comm.message.Message;
import yhg.comm.server.CommClientManager;
import yhg.comm.server.CommServer;
import yhg.comm.server.ICommClientManagerEvent;
import yhg.comm.server.ICommServerEvent;

/**
 * Server and clients wired as a caller wires them, over localhost on a free port.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CommTest {

  /**
   * Records every server-side callback; a greeting, when set, is sent from onEnterClient, and
   * whileSending, when set, runs inside onSendMessage.
   */
  static class ServerRecorder implements ICommServerEvent, ICommClientManagerEvent {
    /**
     * Set by startServer after construction; onLeaveClient needs it to look up the leaving
     * client's number.
     */
    CommServer server;
    BlockingQueue<CommClientManager> entered = new LinkedBlockingQueue<>();
    BlockingQueue<Integer> leftNumbers = new LinkedBlockingQueue<>();
    BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    BlockingQueue<Message> sent = new LinkedBlockingQueue<>();
    Message greeting;
    Runnable whileSending;

    public void onEnterClient (CommClientManager cm) {
      try {
        // The greeting is written before cm is queued, so a test that has seen the entry knows the
        // greeting was already sent.
        if (greeting != null) cm.send(greeting);
      } catch (IOException e) { throw new RuntimeException(e); }
      entered.add(cm);
    }
    /**
     * Records the number as seen inside the callback, before the server removes the client.
     */
    public void onLeaveClient (CommClientManager cm) { leftNumbers.add(server.getClientNumber(cm)); }
    public void onReceiveMessage (CommClientManager cm, Message msg) { received.add(msg); }
    public void onSendMessage (CommClientManager cm, Message msg) {
      sent.add(msg);
      // Runs after recording, on the thread that is doing the send.
      if (whileSending != null) whileSending.run();
    }
  }

  static class ClientRecorder implements ICommClientEvent {
    BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    BlockingQueue<Message> sent = new LinkedBlockingQueue<>();
    public void onSendMessage (Message msg) { sent.add(msg); }
    public void onReceiveMessage (Message msg) { received.add(msg); }
  }

  int port;

  ServerRecorder startServer (Message greeting) throws IOException {
    try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
    ServerRecorder rec = new ServerRecorder();
    rec.server = new CommServer(port);
    rec.greeting = greeting;
    rec.server.setServerEvent(rec);
    rec.server.setClientManagerEvent(rec);
    // A daemon thread, so the accepting server doesn't keep the JVM alive after the tests finish.
    rec.server.setDaemon(true);
    rec.server.start();
    return rec;
  }

  CommClient connect (ClientRecorder rec) throws IOException {
    CommClient client = new CommClient("localhost", port);
    client.setClientEvent(rec);
    client.start();
    return client;
  }

  static <T> T next (BlockingQueue<T> q) throws InterruptedException {
    // poll returns null after ten seconds with nothing queued, which fails the assertion.
    T t = q.poll(10, TimeUnit.SECONDS);
    assertNotNull(t, "callback not raised in time");
    return t;
  }

  static MSGChat chat (String text) {
    MSGChat msg = new MSGChat();
    msg.setMessage(text);
    return msg;
  }

  @Test
  void roundTrip () throws Exception {
    ServerRecorder srv = startServer(null);
    ClientRecorder rec = new ClientRecorder();
    CommClient client = connect(rec);
    CommClientManager cm = next(srv.entered);
    client.send(chat("hello"));
    MSGBoolean flag = new MSGBoolean();
    flag.setTrue();
    client.send(flag);
    assertEquals("hello", ((MSGChat)next(rec.sent)).getMessage());
    assertTrue(((MSGBoolean)next(rec.sent)).get());
    // The same object is sent again after a change; the third received message must read false,
    // which holds only because send resets the stream.
    flag.setFalse();
    client.send(flag);

    Message got = next(srv.received);
    assertEquals(Message.type_MSGChat, got.getType());
    assertEquals("hello", ((MSGChat)got).getMessage());
    got = next(srv.received);
    assertEquals(Message.type_MSGBoolean, got.getType());
    assertTrue(((MSGBoolean)got).get());
    assertFalse(((MSGBoolean)next(srv.received)).get());

    MSGChat welcome = chat("welcome");
    srv.server.sendTo(srv.server.getClientNumber(cm), welcome);
    assertEquals("welcome", ((MSGChat)next(srv.sent)).getMessage());
    got = next(rec.received);
    assertEquals(Message.type_MSGChat, got.getType());
    assertEquals("welcome", ((MSGChat)got).getMessage());
    welcome.setMessage("again");
    // The server side has the same check: the resent welcome must arrive as "again", not as the
    // first copy.
    srv.server.sendTo(srv.server.getClientNumber(cm), welcome);
    assertEquals("again", next(rec.received).toString());
    client.close();
  }

  @Test
  void broadcastSkipsOnlyTheGivenClient () throws Exception {
    ServerRecorder srv = startServer(null);
    ClientRecorder[] recs = new ClientRecorder[3];
    // Each connect waits for its entry, so the clients are numbered 0, 1 and 2 in connect order.
    for (int i=0;i<3;i++) {
      recs[i] = new ClientRecorder();
      connect(recs[i]);
      next(srv.entered);
    }
    srv.server.sendAll(chat("all"));
    for (ClientRecorder rec : recs)
      assertEquals("all", next(rec.received).toString());

    // Client 1 must see "only 1" first; if it got "not 1", its queue would lead with that instead.
    srv.server.sendAll(1, chat("not 1"));
    srv.server.sendTo(1, chat("only 1"));
    assertEquals("not 1", next(recs[0].received).toString());
    assertEquals("not 1", next(recs[2].received).toString());
    assertEquals("only 1", next(recs[1].received).toString());
  }

  @Test
  void clientLeavingDuringBroadcastSkipsNoOther () throws Exception {
    ServerRecorder srv = startServer(null);
    CommClient first = connect(new ClientRecorder());
    CommClientManager cm0 = next(srv.entered);
    ClientRecorder[] recs = { new ClientRecorder(), new ClientRecorder() };
    for (ClientRecorder rec : recs) {
      connect(rec);
      next(srv.entered);
    }
    // After the send to client 0, it leaves; give it a second to be removed mid-broadcast.
    srv.whileSending = () -> {
      srv.whileSending = null;
      try {
        first.close();
        cm0.join(1000);
      } catch (Exception e) { throw new RuntimeException(e); }
    };
    srv.server.sendAll(chat("all"));
    for (ClientRecorder rec : recs)
      assertEquals("all", next(rec.received).toString());
  }

  @Test
  void concurrentSendsArriveWhole () throws Exception {
    ServerRecorder srv = startServer(null);
    ClientRecorder rec = new ClientRecorder();
    CommClient client = connect(rec);
    next(srv.entered);
    Thread[] senders = new Thread[4];
    for (int t=0;t<4;t++) {
      // Threads 0 and 1 send 500 messages each from the server to client 0, and threads 2 and 3
      // send 500 each from the client, so 1000 travel each way.
      boolean fromServer = t < 2;
      senders[t] = new Thread(() -> {
        try {
          for (int i=0;i<500;i++)
            if (fromServer) srv.server.sendTo(0, chat("s")); else client.send(chat("c"));
        } catch (IOException e) { throw new RuntimeException(e); }
      });
      senders[t].start();
    }
    for (Thread t : senders) t.join();
    // Every message must deserialize whole; interleaved writes on one stream would break the
    // object stream.
    for (int i=0;i<1000;i++) {
      assertEquals("s", next(rec.received).toString());
      assertEquals("c", next(srv.received).toString());
    }
  }

  @Test
  void leavingClientIsNumberedInCallbackThenRemoved () throws Exception {
    ServerRecorder srv = startServer(null);
    CommClient first = connect(new ClientRecorder());
    CommClientManager cm0 = next(srv.entered);
    connect(new ClientRecorder());
    CommClientManager cm1 = next(srv.entered);
    assertEquals(1, srv.server.getClientNumber(cm1));

    first.close();
    // The leave callback reports number 0; once the manager thread has ended, cm0 has no number
    // (-1) and the remaining client has moved down from 1 to 0.
    assertEquals(0, next(srv.leftNumbers));
    cm0.join(10000);
    assertEquals(-1, srv.server.getClientNumber(cm0));
    assertEquals(0, srv.server.getClientNumber(cm1));
  }

  /** Not a message class; notes whether a peer ever deserialized one. */
  static class Outsider implements Serializable {
    /**
     * volatile because readObject would run on the server's reading thread while the test thread
     * checks the flag.
     */
    static volatile boolean read;
    private void readObject (ObjectInputStream in) { read = true; }
  }

  @Test
  void peerSendingAClassOutsideTheMessagesIsDropped () throws Exception {
    ServerRecorder srv = startServer(null);
    try (Socket raw = new Socket("localhost", port)) {
      // One write, so the server dropping the socket after the class name can't break it.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Closing the ObjectOutputStream flushes the stream header and the object into bytes.
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(new Outsider()); }
      raw.getOutputStream().write(bytes.toByteArray());
      // The server handles the bad class as client 0 leaving; the flag staying false shows no
      // Outsider was ever built, and no message was delivered.
      assertEquals(0, next(srv.leftNumbers));
      assertFalse(Outsider.read);
      assertTrue(srv.received.isEmpty());
    }
  }

  @Test
  void serverKeepsAcceptingAfterGreetingOrDroppedClient () throws Exception {
    ServerRecorder srv = startServer(chat("welcome"));
    ClientRecorder rec = new ClientRecorder();
    connect(rec);
    next(srv.entered);
    assertEquals("welcome", next(rec.received).toString());
    // A raw socket that connects and closes without sending a stream header; the next client must
    // still raise an entry, showing the accept loop survived both it and the greeting.
    new Socket("localhost", port).close();
    connect(new ClientRecorder());
    next(srv.entered);
  }
}
