import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Passes every key press to the MIDlet as both game action and raw key code, and delegates
 * painting to it.
 */
class MessengerCanvas extends Canvas {
   private TMessengerMIDlet midlet;

   public MessengerCanvas(TMessengerMIDlet midlet) {
      this.midlet = midlet;
   }

   public void onKeyReleased(int key) {
   }

   protected void keyPressed(int key) {
      int action = this.getGameAction(key);
      this.midlet.handleKey(action, key);
   }

   protected void paint(Graphics g) {
      this.midlet.paint(g);
   }
}
