/*
 * JUnit tests that step through the front menus with key presses and read the game's statics after
 * each step. They check selections, menu and state numbers, loaded strings, default high scores,
 * volume and vibration. Name order matters, because each test begins where the one before it
 * ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The front screens, one game started once: every test comes back to the main menu, the last ones quit and restart.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness {
   // main menu items: 0 Continue, 1 New game, 2 Help, 3 More games, 4 Options, 5 High scores, 6 Credits, 7 Exit
   @BeforeClass
   public static void startGame() throws Exception {
      start();
   }

   static void choose(int item) throws Exception {
      // At most ten DOWN presses, enough to go round the eight items; the assert catches an item
      // never reached.
      for(int i = 0; i < 10 && i("menuSelection") != item; ++i) {
         key(DOWN);
      }
      assertEquals(item, i("menuSelection"));
      key(FIRE);
   }

   static void back() throws Exception {
      key(BACK);
      // State 3 with menu 3 is the main menu.
      until("the main menu", () -> is("state", 3) && is("menuId", 3), 10000);
   }

   @Test
   public void a_firstStartWritesDefaultsAndShowsTheMainMenu() throws Exception {
      assertEquals(3, i("menuId"));
      // Item 1, New game, because Continue is skipped without progress.
      assertEquals(1, i("menuSelection"));
      String[] strings = (String[])get("GameCanvas", "strings");
      assertEquals("Loading...", strings[86]);
      assertEquals("The AirStrike developers present", strings[226]);
      // High-score entries are 12 bytes from offset 2, name first and score 6 bytes in. These are
      // the defaults a first start writes.
      byte[] scores = (byte[])get("GameCanvas", "highScores");
      assertEquals(1, scores[0]);
      assertEquals("ACE", call("GameCanvas", "readName", scores, 2));
      assertEquals(100000, call("GameCanvas", "readInt", scores, 8));
      assertEquals(60, i("volume"));
   }

   @Test
   public void b_continueIsSkippedWithoutProgress() throws Exception {
      // UP from New game wraps to Exit, skipping Continue at 0, and DOWN from Exit comes back the
      // same way.
      key(UP);
      assertEquals(7, i("menuSelection"));
      key(DOWN);
      assertEquals(1, i("menuSelection"));
   }

   // white label pixels in the soft-key row (y 229-239) between x0 and x1 of the host's screen
   static int labelPixels(int x0, int x1) throws Exception {
      frames(2);
      java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage)((org.microemu.device.j2se.J2SEMutableImage)org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
      int count = 0;
      for(int y = 229; y < 240; ++y) {
         for(int x = x0; x < x1; ++x) {
            // Only pure white counts; the mask drops alpha.
            count += (screen.getRGB(x, y) & 0xffffff) == 0xffffff?1:0;
         }
      }
      return count;
   }

   @Test
   public void b_softKeyLabelsStandOverTheirOwnKeys() throws Exception {
      // The main menu shows a label on the left only; the options menu adds one on the right.
      assertTrue(labelPixels(0, 40) > 0);
      assertEquals(0, labelPixels(280, 320));
      choose(4);
      assertTrue(labelPixels(280, 320) > 0);
      back();
      String[] strings = (String[])get("GameCanvas", "strings");
      assertEquals("Skip", strings[44]);
      assertEquals("Next", strings[206]);
   }

   @Test
   public void c_optionsCycleVolumeAndToggleVibration() throws Exception {
      choose(4);
      assertEquals(12, i("menuId"));
      // From 60, each FIRE steps the volume to 100, then 0 (off), then 30.
      key(FIRE);
      assertEquals(100, i("volume"));
      key(FIRE);
      assertEquals(0, i("volume"));
      key(FIRE);
      assertEquals(30, i("volume"));
      // The next option turns vibration off, and g_ finds it still off after the relaunch.
      key(DOWN);
      key(FIRE);
      assertFalse((Boolean)get("GameCanvas", "vibrationOn"));
      back();
   }

   @Test
   public void d_helpCreditsAndHighScores() throws Exception {
      choose(2);
      waitState(12, 5000);
      back();
      choose(6);
      waitState(13, 5000);
      // creditsY falls as the credits scroll up over five frames.
      int y = i("creditsY");
      frames(5);
      assertTrue(i("creditsY") < y);
      String[] lines = (String[])get("GameCanvas", "creditLines");
      // The second credit line carries GloftHAWX.versionName.
      assertEquals("|1Version 1.0.0", lines[1]);
      back();
      choose(5);
      waitState(14, 5000);
      back();
   }

   @Test
   public void e_moreGamesOpensTheStandInAndReturns() throws Exception {
      choose(3);
      waitState(15, 5000);
      back();
   }

   @Test
   public void f_exitAsksThenQuits() throws Exception {
      // State 7 is the exit question. Back declines it and OK ends the MIDlet, after which
      // GameCanvas.midlet reads null.
      choose(7);
      waitState(7, 5000);
      back();
      choose(7);
      waitState(7, 5000);
      key(OK);
      until("the MIDlet to end", () -> get("GameCanvas", "midlet") == null, 10000);
   }

   @Test
   public void g_aRestartKeepsVibrationAndTheSoundQuestionSetsTheVolume() throws Exception {
      Thread.sleep(1000);
      // launch waits for a MIDlet other than the ended one and takes its new class loader, so the
      // reads below see the restarted game.
      launch();
      until("the sound question", () -> is("state", 2) && is("subState", -2), 90000);
      key(OK);
      waitState(3, 60000);
      assertFalse((Boolean)get("GameCanvas", "vibrationOn"));
      // Vibration kept its saved off setting. Answering the sound question again set the volume to
      // 60, not the 30 chosen earlier.
      assertEquals(60, i("volume"));
   }
}
