/*
 * Message carrying a single chat text string, which toString returns unchanged.
 */
package yhg.comm.message;

public class MSGChat extends Message {
  private static final long serialVersionUID = 6997142338486570285L;

  private String message;

  public MSGChat () {
    setType(Message.type_MSGChat);
  }

  public void setMessage (String str) {
    // new String(str) throws NullPointerException when str is null.
    this.message = new String(str);
  }

  public String getMessage () {
    return this.message;
  }

  @Override
  public String toString() {
    // Returns null if setMessage was never called.
    return this.getMessage();
  }

}
