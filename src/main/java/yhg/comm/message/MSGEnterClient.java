/*
 * Message with no payload beyond its type tag and the inherited number.
 */
package yhg.comm.message;

public class MSGEnterClient extends Message {
  private static final long serialVersionUID = 6787770004864603676L;

  public MSGEnterClient () {
    setType(Message.type_MSGEnterClient);
  }

}
