/*
 * The MIDlet lifecycle. The first start builds the GameCanvas and later starts resume the game. A
 * pause pauses it, and destroy clears the running flags of the canvas and sound loops.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftHAWX extends MIDlet {
   public static String versionName = "1.0.0";
   GameCanvas canvas;

   public void startApp() {
      if(canvas == null) {
         canvas = new GameCanvas(this);
      } else {
         GameCanvas.resumeGame();
      }
   }

   public void pauseApp() {
      GameCanvas.pauseGame();
   }

   public void destroyApp(boolean unconditional) {
      GameCanvas.running = false;
      TimerThread.running = false;
   }
}
