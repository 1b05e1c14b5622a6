// A stand-in for the game-promotion ("more games") screen, an ad service that is not rebuilt here:
// it shows a plain page with the title it is opened with and returns on Back or OK.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Reports itself always available with variant -1, paints the title passed to open on a plain
 * page, and handleKey returns true only for 25 or 26.
 */
public final class ExtraScreen {
   static int width;
   static int height;
   static String title;

   public static void init(MIDlet midlet, Canvas canvas, int w, int h) {
      width = w;
      height = h;
   }

   public static boolean isAvailable() {
      return true;
   }

   public static int getVariant() {
      return -1;
   }

   public static void open(String text, int page) {
      title = text;
   }

   // key codes as GameCanvas hands them on: 21 up, 32 down, 23 left, 24 right, 25 OK, 26 Back
   public static boolean handleKey(int key) {
      return key == 25 || key == 26;
   }

   public static void paint(Graphics g) {
      g.setClip(0, 0, width, height);
      g.setColor(0x102040);
      g.fillRect(0, 0, width, height);
      g.setColor(0xffffff);
      g.drawString(title, width / 2, 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("More games", width / 2, height / 2 - 20, Graphics.TOP | Graphics.HCENTER);
      g.drawString("(stand-in page)", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
   }
}
