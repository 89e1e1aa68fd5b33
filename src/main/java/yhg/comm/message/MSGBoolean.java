/*
 * Message holding one boolean flag, false until setTrue is called. toString prints it as "true" or
 * "false".
 */
package yhg.comm.message;

public class MSGBoolean extends Message {
  private static final long serialVersionUID = -3225084584886465481L;

  private boolean value=false;

  public MSGBoolean () {
    // Subclass constructors set the tag, so getType reports type_MSGBoolean.
    setType(Message.type_MSGBoolean);
  }

  public void setTrue () {
    value = true;
  }

  public void setFalse () {
    value = false;
  }

  public boolean get () {
    return this.value;
  }

  @Override
  public String toString() {
    return Boolean.toString(this.get());
  }


}
