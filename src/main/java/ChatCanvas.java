/*
 * Canvas that passes every key press, with its game action, and every repaint to the midlet, which
 * does all input handling and drawing; setProgress does nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class ChatCanvas extends Canvas {
   private TMessengerMIDlet midlet;

   public ChatCanvas(TMessengerMIDlet midlet) {
      this.midlet = midlet;
   }

   public void setProgress(int progress) {
   }

   protected void keyPressed(int key) {
      int action = this.getGameAction(key);
      this.midlet.handleKey(action, key);
   }

   protected void paint(Graphics g) {
      this.midlet.paintScreen(g);
   }
}
