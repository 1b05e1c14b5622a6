/*
 * JUnit tests that play one game from end to end through key presses and reflection. They run in
 * name order, and each carries on from the state the previous test left. Helpers read GameCanvas
 * and GameObject statics and object fields, and scan the object slots for live objects and
 * effects. While a condition is awaited, they keep play moving by firing, closing dialogs and
 * leaving the pause menu. Some tests set lives, health, counters or progress bytes directly to
 * reach a case quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game from its start: a new game through the tutorial to the first mission, play, pause,
// a continue, the cheats, the won mission and its tally, then a lost game with the name entry.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Harness {
   @BeforeClass
   public static void startGame() throws Exception {
      start();
   }

   static int o(String name) throws Exception {
      return ((Number)get("GameObject", name)).intValue();
   }

   static Object slot(int i) throws Exception {
      return ((Object[])get("GameCanvas", "objects"))[i];
   }

   static Object player() throws Exception {
      return get("GameCanvas", "player");
   }

   /**
    * Instance fields are looked up on the object's own class only.
    */
   static Object f(Object obj, String name) throws Exception {
      return field(obj.getClass(), name).get(obj);
   }

   static int n(Object obj, String name) throws Exception {
      return ((Number)f(obj, name)).intValue();
   }

   static void put(Object obj, String name, Object value) throws Exception {
      field(obj.getClass(), name).set(obj, value);
   }

   static Object invoke(Object obj, String name, Object... args) throws Exception {
      return call(obj.getClass(), obj, name, args);
   }

   // the first live dynamic object of a type, or null
   static Object find(int type) throws Exception {
      // Slots 6 to 45 hold the dynamic objects; bit 0x80 of slotFlags marks a slot in use.
      byte[] flags = (byte[])get("GameCanvas", "slotFlags");
      for(int i = 6; i < 46; ++i) {
         Object obj = slot(i);
         if((flags[i] & 0x80) != 0 && n(obj, "type") == type && !(Boolean)f(obj, "removed")) {
            return obj;
         }
      }
      return null;
   }

   // how many effects of a kind (flags & 0xff00) are alive
   static int effects(int kind) throws Exception {
      int count = 0;
      // Effects sit in the slots from effectStart up to 95. The kinds used here are 0x100 bullets,
      // 0x300 pickups and 0x400, which the 0 key drops.
      for(int i = i("effectStart"); i < 96; ++i) {
         if((n(slot(i), "flags") & 0xff00) == kind && !(Boolean)f(slot(i), "removed")) {
            ++count;
         }
      }
      return count;
   }

   // plays on (firing, closing dialogs with Back) until the check holds
   static void play(String what, Check check, long timeoutMs) throws Exception {
      play(what, check, timeoutMs, true);
   }

   static void play(String what, Check check, long timeoutMs, boolean closeDialogs) throws Exception {
      Method pressed = method("GameCanvas", "keyPressed", int.class);
      // Each poll first leaves a pause, then closes a dialog or presses FIRE in play. FIRE is
      // pressed again on every poll and released only once the check holds.
      until(what, () -> {
         resume();
         if(is("state", 10) && closeDialogs) {
            key(BACK);
         } else if(is("state", 5)) {
            pressed.invoke(canvas, FIRE);
         }
         return check.ok();
      }, timeoutMs);
      // Releases the FIRE held through the whole wait and lets one frame pass.
      method("GameCanvas", "keyReleased", int.class).invoke(canvas, FIRE);
      frames(1);
   }

   // a frame longer than a second (a busy test machine) reads as the host pausing the game: resume it
   static void resume() throws Exception {
      // State 3 with menu 15 is the pause menu, and FIRE closes it.
      if(is("state", 3) && is("menuId", 15)) {
         key(FIRE);
      }
   }

   // the game cheat sequence, again if a key fell into a frame of another
   static void cheat(boolean on) throws Exception {
      for(int i = 0; i < 3 && (Boolean)get("GameObject", "cheatMode") != on; ++i) {
         resume();
         keys((int[])get("GameCanvas", "gameCheatSequence"));
      }
      assertEquals(on, get("GameObject", "cheatMode"));
   }

   static void keys(int[] masks) throws Exception {
      for(int mask : masks) {
         // Mask bits 6 to 15 are the digit keys: 64 (bit 6) gives 48, key 0, and 32768 gives 57,
         // key 9. 65536 and 131072 are * and #.
         key(mask == 65536?STAR:mask == 131072?POUND:48 + Integer.numberOfTrailingZeros(mask) - 6);
      }
   }

   @Test
   public void a_newGameChoosesDifficultyAircraftAndPlaysTheTutorial() throws Exception {
      // Main menu item 1, New game, opens the setup in state 16.
      key(FIRE);
      until("the difficulty", () -> is("state", 16) && is("subState", 1), 5000);
      key(UP);
      key(UP);
      // Two UPs from the starting level land on 2 and two DOWNs return to 1, the level kept for
      // this game.
      assertEquals(2, i("difficulty"));
      key(DOWN);
      key(DOWN);
      assertEquals(1, i("difficulty"));
      key(FIRE);
      until("the aircraft", () -> is("subState", 3), 10000);
      key(RIGHT);
      set("GameCanvas", "descScrollX", -1000);
      frames(2);
      assertTrue("the description scrolled off comes in again", i("descScrollX") > 300);
      key(RIGHT);
      assertEquals(2, i("planeIndex"));
      key(RIGHT);
      // With three aircraft open, the choice wraps from 2 straight to 0.
      assertEquals("the fourth aircraft is locked", 0, i("planeIndex"));
      key(LEFT);
      assertEquals(2, i("planeIndex"));
      key(LEFT);
      // Back to aircraft 0, which flies as type 40.
      key(LEFT);
      key(FIRE);
      until("the tutorial question", () -> is("subState", 4), 5000);
      // A new game begins with 5 continues.
      assertEquals(5, i("continues"));
      key(OK);
      // Accepting starts the tutorial at step 1, and each OK moves on a step. FIRE, the 0 key and
      // * then set the target's action to 1, 17 and 50, and * also sets the player's action to 3.
      until("the tutorial", () -> is("subState", 5) && i("tutorialStep") == 1, 5000);
      int x = n(player(), "screenX");
      key(RIGHT);
      assertTrue(n(player(), "screenX") > x);
      key(OK);
      key(FIRE);
      assertEquals(1, n(get("GameCanvas", "tutorialTarget"), "action"));
      key(OK);
      key(48);
      assertEquals(17, n(get("GameCanvas", "tutorialTarget"), "action"));
      key(OK);
      key(STAR);
      assertEquals(3, n(player(), "action"));
      assertEquals(50, n(get("GameCanvas", "tutorialTarget"), "action"));
      key(OK);
      until("the mission map", () -> is("subState", 6), 5000);
      key(RIGHT);
      // RIGHT stays on mission 0 while no other mission is open.
      assertEquals("one mission open", 0, i("missionIndex"));
   }

   @Test
   public void b_aMissionLoadsItsSceneMapAndScripts() throws Exception {
      key(FIRE);
      // State 4 loads the mission, and a dialog (state 10) may already be up when play begins.
      waitState(4, 5000);
      until("the mission", () -> is("state", 5) || is("state", 10), 60000);
      // Fixed slots: 0 and 1 hold types 0 and 3, slot 2 is the player, slot 3 persists, and slots
      // 4 and 5 are the left and right objects.
      assertEquals(0, n(slot(0), "type"));
      assertEquals(3, n(slot(1), "type"));
      assertEquals(40, n(player(), "type"));
      assertEquals(2, i("playerSlot"));
      assertTrue((Boolean)f(slot(3), "persistent"));
      assertEquals(12, n(slot(4), "type"));
      assertTrue((Boolean)f(slot(4), "leftSide"));
      assertFalse((Boolean)f(slot(5), "leftSide"));
      // The first mission's map is 20 by 150 with 12 checkpoints, and it loads scripts 0 and 1
      // only.
      assertEquals(20, i("mapWidth"));
      assertEquals(150, i("mapHeight"));
      assertEquals(12, ((int[])get("GameCanvas", "checkpointPositions")).length);
      byte[][] scripts = (byte[][])get("GameCanvas", "scripts");
      assertNotNull(scripts[0]);
      assertNotNull(scripts[1]);
      assertEquals(null, scripts[2]);
      assertNotNull(get("GameCanvas", "tilesetA"));
      assertNotNull(((Object[])get("GameCanvas", "sprites"))[33]);
      byte[] data = new byte[600];
      for(int i = 0; i < data.length; ++i) {
         data[i] = (byte)i;
      }
      // a stream that hands on at most 100 bytes a read is still skipped as far as asked
      DataInputStream trickle = new DataInputStream(new ByteArrayInputStream(data) {
         public synchronized int read(byte[] b, int off, int len) {
            return super.read(b, off, Math.min(len, 100));
         }
      });
      // Each byte holds its own index, so reading (byte)300, which is 44, shows exactly 300 bytes
      // were passed.
      call("GameCanvas", "skip", trickle, 300);
      assertEquals(300 & 0xff, trickle.readUnsignedByte());
   }

   @Test
   public void c_theIntroCutsceneShowsBordersWingmenAndADialog() throws Exception {
      waitState(10, 10000);
      // The intro shows three dialog entries from 152, with the left side speaking. The bars are 5
      // high, the borders are on, slot 4 is active and a type 51 object is live.
      assertEquals(152, i("dialogStart"));
      assertEquals(3, i("dialogCount"));
      assertTrue((Boolean)get("GameCanvas", "dialogLeftSpeaking"));
      assertEquals(5, i("letterbox"));
      assertTrue((Boolean)get("GameObject", "bordersVisible"));
      assertTrue((Boolean)f(slot(4), "active"));
      assertNotNull(find(51));
      // BACK skips the whole cutscene. The script ends, the borders and the type 51 object go, and
      // the bars shrink to 0 over the next frames.
      key(BACK);
      until("the end of the cutscene", () -> get("GameCanvas", "scriptObject") == null, 10000);
      assertFalse((Boolean)get("GameObject", "bordersVisible"));
      assertEquals(null, find(51));
      until("the bars gone", () -> i("letterbox") == 0, 5000);
   }

   @Test
   public void d_theAircraftFliesFiresBombsAndUsesItsSpecial() throws Exception {
      int cameraY = i("cameraY");
      int x = n(player(), "screenX");
      key(LEFT);
      // LEFT lowers screenX, while a falling cameraY shows the map scrolling.
      assertTrue(n(player(), "screenX") < x);
      assertTrue("the map scrolls", i("cameraY") < cameraY);
      // Pressed with no release, so FIRE stays held until a bullet appears.
      method("GameCanvas", "keyPressed", int.class).invoke(canvas, FIRE);
      until("a bullet", () -> effects(0x100) > 0, 3000);
      key(FIRE);
      // Key 0 drops exactly one 0x400 effect.
      key(48);
      assertEquals(1, effects(0x400));
      set("GameObject", "specialCount", 1);
      key(STAR);
      // * spends the one special, and slot 3, the persistent one, outlives it.
      assertEquals(0, o("specialCount"));
      assertFalse((Boolean)f(slot(3), "removed"));
      // killPercent must reach 3; it never exceeds enemyTotal, and airKills counts aircraft shot
      // down.
      play("enemies shot down", () -> i("killPercent") >= 3, 60000);
      assertTrue(i("enemyTotal") >= i("killPercent"));
      assertTrue(i("airKills") > 0);
   }

   @Test
   public void e_aChainDropsOnlyEverySecondLinkOnNormal() throws Exception {
      int[][] drops = new int[1][];
      // The array carries the chain found inside the check out of the lambda.
      play("a whole chain", () -> (drops[0] = chainDrops()) != null, 60000);
      assertTrue(drops[0][0] >= 0);
      for(int i = 1; i < drops[0].length; ++i) {
         // Link 0 carries a drop. Odd links carry none (-1) and even links repeat link 0's item,
         // so a chain of four drops d, -1, d, -1.
         assertEquals(i % 2 == 0?drops[0][0]:-1, drops[0][i]);
      }
   }

   // the drop items along a chain of type 8 with all its links alive, or null
   static int[] chainDrops() throws Exception {
      Object head = find(8);
      // Only a whole chain counts: its head, with no parent, and every link alive.
      if(head == null || !(Boolean)f(head, "chained") || f(head, "parent") != null) {
         return null;
      }
      // params[4] holds the chain length minus one.
      int[] drops = new int[((byte[])f(head, "params"))[4] + 1];
      Object link = head;
      for(int i = 0; i < drops.length; ++i) {
         if(link == null || (Boolean)f(link, "removed")) {
            return null;
         }
         drops[i] = n(link, "dropItem");
         // next holds a slot index, and -1 after the last link.
         link = n(link, "next") != -1?slot(n(link, "next")):null;
      }
      return drops;
   }

   @Test
   public void e_bPickupIsCollectedByFlyingIntoIt() throws Exception {
      Object[] item = new Object[1];
      play("a pickup", () -> {
         for(int i = i("effectStart"); i < 96 && item[0] == null; ++i) {
            if((n(slot(i), "flags") & 0xff00) == 0x300 && !(Boolean)f(slot(i), "removed") && n(slot(i), "screenY") < 40000) {
               item[0] = slot(i);
            }
         }
         return item[0] != null;
      }, 60000);
      // counter gives the pickup's kind: 0 power level, 1 health, anything else specials.
      int kind = n(item[0], "counter");
      int before = kind == 0?o("powerLevel"):kind == 1?n(player(), "health"):o("specialCount");
      // Health is set to 5 first, so a health pickup's gain of 4 is measured from a known value.
      put(player(), "health", kind == 1?5:n(player(), "health"));
      before = kind == 1?5:before;
      put(player(), "screenX", n(item[0], "screenX"));
      // The aircraft is moved onto the pickup, 1024 lower on the screen.
      put(player(), "screenY", n(item[0], "screenY") + 1024);
      until("the pickup taken", () -> (Boolean)f(item[0], "removed"), 5000);
      int after = kind == 0?o("powerLevel"):kind == 1?n(player(), "health"):o("specialCount");
      // pickups come in clusters: another may be taken with it
      assertTrue(after >= before + (kind == 0?52:kind == 1?4:1));
   }

   @Test
   public void f_pauseMenuStopsAndResumesPlay() throws Exception {
      play("no cutscene", () -> get("GameCanvas", "scriptObject") == null && i("letterbox") == 0, 30000);
      // OK in play opens the pause menu, and the camera stays still over five frames while it is
      // open.
      key(OK);
      assertEquals(3, i("state"));
      assertEquals(15, i("menuId"));
      int cameraY = i("cameraY");
      frames(5);
      assertEquals(cameraY, i("cameraY"));
      key(FIRE);
      assertEquals(5, i("state"));
      // the host pausing the MIDlet, then resuming it
      midlet.getClass().getMethod("pauseApp").invoke(midlet);
      midlet.getClass().getMethod("startApp").invoke(midlet);
      until("the pause menu", () -> is("state", 3) && is("menuId", 15), 5000);
      frames(3);
      key(FIRE);
      assertEquals(5, i("state"));
   }

   @Test
   public void g_theLastLifeLostAsksToContinueFromTheCheckpoint() throws Exception {
      set("GameCanvas", "lives", 1);
      // collidable is set before each hit so that hurtPlayer's 99 damage lands.
      put(player(), "collidable", true);
      call("GameObject", "hurtPlayer", 99);
      // The first loss spends the last life: a new aircraft arrives blinking, with health 10 and
      // lives 0.
      until("a new aircraft", () -> i("lives") == 0 && n(player(), "health") == 10, 10000);
      assertEquals(5, i("state"));
      assertTrue((Boolean)f(player(), "blinking"));
      put(player(), "collidable", true);
      call("GameObject", "hurtPlayer", 99);
      // The second loss ends in state 6 with lives -1, and continues drop from 5 to 4.
      waitState(6, 10000);
      assertEquals(-1, i("lives"));
      assertEquals(4, i("continues"));
      assertTrue(n(player(), "health") <= 0);
      // FIRE continues with 2 lives and full health, from the saved checkpoint.
      key(FIRE);
      waitState(5, 5000);
      assertEquals(2, i("lives"));
      assertEquals(10, n(player(), "health"));
      assertEquals(o("savedCheckpoint"), o("checkpointIndex"));
      assertTrue(i("enemyTotal") >= i("killPercent"));
   }

   @Test
   public void h_theGameCheatMakesTheAircraftFastAndStrong() throws Exception {
      play("no cutscene", () -> get("GameCanvas", "scriptObject") == null && i("letterbox") == 0, 30000);
      cheat(true);
      // With the cheat on, # sets the speed factor to 5 and the damage factor to 10000, and a hit
      // of 5 leaves health unchanged.
      key(POUND);
      assertEquals(5, i("speedFactor"));
      assertEquals(10000, i("damageFactor"));
      int hp = n(player(), "health");
      call("GameObject", "hurtPlayer", 5);
      assertEquals(hp, n(player(), "health"));
   }

   @Test
   public void i_theBossIsShieldedByItsPartsAndItsFallEndsTheMission() throws Exception {
      // on to the boss without firing: the cheat keeps the aircraft unharmed
      until("the boss", () -> {
         if(is("state", 10)) {
            key(BACK);
         }
         return find(33) != null && n(find(33), "screenY") > 0;
      }, 120000);
      Object boss = find(33);
      assertTrue((Boolean)get("GameObject", "bossActive"));
      int hp = n(boss, "health");
      // While type 34 parts live, damage to the boss leaves its health unchanged. Each part is
      // found afresh and given 100 until none is left.
      invoke(boss, "damage", 1);
      assertEquals("parts shield the boss", hp, n(boss, "health"));
      for(Object part; (part = find(34)) != null; ) {
         invoke(part, "damage", 100);
      }
      // Once unshielded, 1 damage costs 1 health, and damage equal to the rest clears bossActive.
      invoke(boss, "damage", 1);
      assertEquals(hp - 1, n(boss, "health"));
      invoke(boss, "damage", hp);
      assertFalse((Boolean)get("GameObject", "bossActive"));
      play("the mission's end", () -> is("state", 6), 60000);
      assertTrue(n(player(), "health") > 0);
      until("the tally", () -> is("state", 8) && i("subState") > 7, 30000);
      // The tally gives a killPercent from 1 to 100 and a medal frame from 12 to 15.
      assertTrue(i("killPercent") > 0 && i("killPercent") <= 100);
      assertTrue(i("medalFrame") >= 12 && i("medalFrame") <= 15);
      key(FIRE);
      until("the mission map", () -> is("state", 16) && is("subState", 6), 10000);
      byte[] progress = (byte[])get("GameCanvas", "progress");
      // Bit 0 of a mission's progress byte marks it won and bit 0x20 marks it open. So mission 0
      // is won and mission 1 is open and selected.
      assertEquals(1, progress[0] & 1);
      assertEquals(0x20, progress[1] & 0x20);
      assertEquals(1, i("missionIndex"));
      progress[1] = 0;
      // syncSave(false) reloads progress from the record store, so the cleared byte gets its open
      // bit back.
      call("GameCanvas", "syncSave", false);
      assertEquals("kept in the record store", 0x20, ((byte[])get("GameCanvas", "progress"))[1] & 0x20);
   }

   @Test
   public void j_theMapCheatOpensEveryMission() throws Exception {
      // The map cheat, typed on the mission map, opens missions 1 to 8.
      keys((int[])get("GameCanvas", "menuCheatSequence"));
      byte[] progress = (byte[])get("GameCanvas", "progress");
      for(int i = 1; i < 9; ++i) {
         assertEquals(0x20, progress[i] & 0x20);
      }
   }

   @Test
   public void k_medalsFollowTheMissionThresholds() throws Exception {
      int[] medals = (int[])get("GameData", "medalScores");
      int[] expected = {15, 14, 13, 12};
      for(int m = 0; m < 4; ++m) {
         set("GameCanvas", "lives", 0);
         set("GameCanvas", "killPercent", 0);
         set("GameCanvas", "enemyTotal", 1);
         set("GameCanvas", "airKills", 0);
         set("GameCanvas", "groundKills", 0);
         set("GameObject", "powerLevel", 0);
         set("GameCanvas", "bonusScore", m == 0?medals[3] - 1:medals[3 + m - 1]);
         set("GameCanvas", "levelIndex", 1);
         call("GameCanvas", "computeScore");
         assertEquals(expected[m], i("medalFrame"));
      }
   }

   @Test
   public void l_theLastMissionSkipsItsIntroSwapsSpritesForTheBossAndUnlocksTheFourthAircraft() throws Exception {
      byte[] progress = (byte[])get("GameCanvas", "progress");
      for(int i = 0; i < 9; ++i) {
         // Marks every mission but 3 as won.
         progress[i] |= i != 3?1:0;
      }
      for(int i = 0; i < 9 && i("missionIndex") != 3; ++i) {
         key(RIGHT);
      }
      assertEquals(3, i("missionIndex"));
      key(FIRE);
      until("the intro", () -> get("GameCanvas", "scriptObject") != null && is("state", 5), 60000);
      key(BACK);
      until("the end of the skipped intro", () -> get("GameCanvas", "scriptObject") == null, 10000);
      // Skipping clears skipCutscene again, and play goes on in state 5.
      assertFalse((Boolean)get("GameCanvas", "skipCutscene"));
      assertEquals(5, i("state"));
      // Dialogs stay open here, so the wait stops at the boss dialog that starts at entry 163.
      play("the boss's dialog", () -> is("state", 10) && i("dialogStart") == 163, 120000, false);
      assertTrue((Boolean)get("GameCanvas", "dialogLoadsAssets"));
      key(BACK);
      waitState(5, 10000);
      Object[] sprites = (Object[])get("GameCanvas", "sprites");
      // Closing that dialog released sprites 8 and 52, and sprite 33 has its images built.
      assertEquals(null, sprites[8]);
      assertEquals(null, sprites[52]);
      assertNotNull(f(sprites[33], "images"));
      set("GameObject", "specialCount", 9);
      play("the mission's end", () -> {
         if(find(33) != null && n(find(33), "screenY") > 0) {
            key(STAR);
         }
         return is("state", 6);
      }, 120000);
      until("the tally", () -> is("state", 8) && i("subState") > 7, 30000);
      key(FIRE);
      waitState(18, 10000);
      // Winning this mission sets saveData[179] and unlocks the fourth aircraft. State 18 then
      // leads through the credits, state 13, to the main menu.
      assertEquals(1, ((byte[])get("GameCanvas", "saveData"))[179]);
      assertFalse((Boolean)get("GameCanvas", "fourthPlaneLocked"));
      key(BACK);
      waitState(13, 5000);
      key(BACK);
      until("the main menu", () -> is("state", 3) && is("menuId", 3), 10000);
   }

   @Test
   public void m_gameOverAsksANameForTheTable() throws Exception {
      key(FIRE);
      until("the difficulty", () -> is("state", 16) && is("subState", 1), 5000);
      key(UP);
      key(UP);
      // With four difficulties, two UPs reach 3 and two DOWNs return to 1.
      assertEquals("a fourth difficulty", 3, i("difficulty"));
      key(DOWN);
      key(DOWN);
      key(FIRE);
      until("the aircraft", () -> is("subState", 3), 10000);
      key(LEFT);
      // LEFT from aircraft 0 wraps to the now open fourth, which flies as type 43.
      assertEquals("the fourth aircraft", 3, i("planeIndex"));
      key(FIRE);
      until("the tutorial question", () -> is("subState", 4), 5000);
      // BACK declines the tutorial and goes straight to the mission map.
      key(BACK);
      until("the mission map", () -> is("subState", 6), 5000);
      key(FIRE);
      until("the mission", () -> is("state", 5) || is("state", 10), 60000);
      assertEquals(43, n(player(), "type"));
      until("the intro", () -> get("GameCanvas", "scriptObject") != null, 10000);
      play("no cutscene", () -> get("GameCanvas", "scriptObject") == null && i("letterbox") == 0, 30000);
      // Cheat off, so that hurtPlayer does damage again.
      cheat(false);
      // 50000 goes to offset 20 of progress, and one continue with no lives lets a single hit end
      // the game into the name entry.
      call("GameCanvas", "writeInt", get("GameCanvas", "progress"), 20, 50000);
      set("GameCanvas", "continues", 1);
      set("GameCanvas", "lives", 0);
      put(player(), "collidable", true);
      call("GameObject", "hurtPlayer", 99);
      waitState(6, 10000);
      // The loss used the last continue, and the name entry opens.
      assertEquals(0, i("continues"));
      assertTrue((Boolean)get("GameCanvas", "enteringName"));
      // Key 120, the x key, adds X after AAA and OK confirms. All ten 12-byte entries are then
      // searched for the name.
      key(120);
      key(OK);
      assertFalse((Boolean)get("GameCanvas", "enteringName"));
      byte[] scores = (byte[])get("GameCanvas", "highScores");
      boolean found = false;
      for(int i = 0; i < 10; ++i) {
         found |= "AAAX".equals(call("GameCanvas", "readName", scores, i * 12 + 2));
      }
      assertTrue(found);
      until("the main menu", () -> is("state", 3) && is("menuId", 3), 30000);
   }
}
