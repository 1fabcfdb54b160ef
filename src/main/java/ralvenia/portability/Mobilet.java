/*
 * Abstract MIDlet base that records the most recently constructed instance for static lookup
 * through getInstance.
 */
package ralvenia.portability;

import javax.microedition.midlet.MIDlet;

public abstract class Mobilet extends MIDlet {

  private static Mobilet instance;

  public Mobilet() {
    instance = this;
  }

  public static Mobilet getInstance() {
    return instance;
  }
}
