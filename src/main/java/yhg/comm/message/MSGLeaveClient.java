/*
 * Message with no payload beyond its type tag and the inherited number.
 */
package yhg.comm.message;

public class MSGLeaveClient extends Message {
  private static final long serialVersionUID = -3499638931424209512L;

  public MSGLeaveClient () {
    setType(Message.type_MSGLeaveClient);
  }

}
