/*
 * Serializable base for every message: an int type tag set by subclass constructors, plus a free
 * int number. A plain Message keeps type 0.
 */
package yhg.comm.message;

import java.io.Serializable;

public class Message implements Serializable {
  private static final long serialVersionUID = 5795268628773097426L;

  private int type=0;
  /**
   * Defaults to 0. toString prints this value, not the type.
   */
  private int number;

  public static final int type_MSGTable = 1;
  public static final int type_MSGBoolean = 2;
  public static final int type_MSGChat = 3;
  public static final int type_MSGEnterClient = 4;
  public static final int type_MSGLeaveClient = 5;

  /**
   * Protected, so only subclasses or this package can set the tag.
   */
  protected void setType (int type) {
    this.type = type;
  }

  public int getType () {
    return this.type;
  }

  public int getNumber () {
    return this.number;
  }

  public void setNumber (int num) {
    this.number = num;
  }

  @Override
  public String toString() {
    return Integer.toString(this.getNumber());
  }


}
