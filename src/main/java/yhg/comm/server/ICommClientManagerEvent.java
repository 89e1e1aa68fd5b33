/*
 * Callbacks CommClientManager fires with itself and each Message read or written.
 */
package yhg.comm.server;

import yhg.comm.message.Message;

public interface ICommClientManagerEvent {
  public void onReceiveMessage(CommClientManager cm, Message msg);
  public void onSendMessage(CommClientManager cm, Message msg);
}
