/*
 * Callbacks for a client handler joining and leaving the server.
 */
package yhg.comm.server;

public interface ICommServerEvent {
  public void onEnterClient(CommClientManager cm);
  public void onLeaveClient(CommClientManager cm);
}
