/*
 * Thin wrapper over the MIDP Display of a given Mobilet. Screens are set and read as KeyMapper,
 * runnables are queued with callSerially, and the alpha level count is passed through. Instances
 * come only from create.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import ralvenia.portability.Mobilet;

public final class DisplayHolder {
   private Display display;

   public final KeyMapper getCurrentScreen() {
      return (KeyMapper)this.display.getCurrent();
   }

   private DisplayHolder(Display d) {
      this.display = d;
   }

   public final void setCurrentScreen(KeyMapper ui) {
      this.display.setCurrent((Displayable)ui);
   }

   public static DisplayHolder create(Mobilet mobilet) {
      return new DisplayHolder(Display.getDisplay(mobilet));
   }

   public final void callSerially(Runnable r) {
      this.display.callSerially(r);
   }

   public final int numAlphaLevels() {
      return this.display.numAlphaLevels();
   }
}
