import javax.microedition.midlet.MIDlet;

public final class GloftHAWX extends MIDlet {
   public static String versionName;
   GameCanvas canvas;

   public void startApp() {
      if(canvas == null) {
         versionName = getAppProperty("MIDlet-Version");
         canvas = new GameCanvas(this);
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
