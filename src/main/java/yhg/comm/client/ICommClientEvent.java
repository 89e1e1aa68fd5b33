/*
 * Callback pair for a Message being sent or received on the client side.
 */
package yhg.comm.client;

import yhg.comm.message.Message;

public interface ICommClientEvent {
  public void onSendMessage(Message msg);
  public void onReceiveMessage(Message msg);
}
