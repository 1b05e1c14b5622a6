/*
 * Runs the whole game on one full-screen canvas as a frame-driven state machine. A thread started
 * by the constructor repaints about every 100 or 10 ms, and paint() calls updateState(), which
 * dispatches on the static state value to draw and advance the splash, menus, loading, play,
 * dialogs and result screens, then latches key input for the next frame. Almost all data is static
 * and shared between these steps: the sprite table, the object pool with its slot ranges and draw
 * layers, the frame, scene and map bytes packed into Sprite.buffer, and the progress, high-score
 * and option bytes mirrored into one record. Loading is spread over frames, one step per frame
 * behind a progress bar, so each step relies on earlier steps having filled the shared arrays.
 * Sounds are only queued here and handed to the TimerThread player from the frame loop.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static GloftHAWX midlet;
   /**
    * Screen being run. updateState copies it into currentState at the start of each frame, so a
    * value set during a frame takes effect on the next one. The initial 17 allocates the tile
    * buffer and shows the logo.
    */
   public static int state = 17;
   /**
    * Copy of state for the current frame. A difference from state tells code later in the same
    * frame that a switch was requested, which the mission map uses to drop its cached image.
    */
   public static int currentState = -1;
   public static Graphics graphics;
   public static int levelIndex;
   public static int missionIndex = 0;
   public static int titleOffsetY = 0;
   public static boolean running;
   public static boolean exitRequested = false;
   public static long frameStart;
   public static long frameCount;
   /**
    * Chooses the minimum frame time in run: 100 ms while true, 10 ms while false. The results
    * tally clears it and sets it again once all of its lines are shown.
    */
   public static boolean slowMode = true;
   /**
    * Bits of keys currently down: updateKeys ORs in each frame's new presses and clears that
    * frame's releases.
    */
   public static int keysHeld;
   /**
    * Bits first pressed in the latest latched frame. isPressed tests only this mask, so a held key
    * triggers once.
    */
   public static int keysPressed;
   /**
    * Union of held and newly pressed bits, so a press released within the same frame is still seen
    * for one frame.
    */
   public static int keysActive;
   public static int lastLetter;
   public static int keysReleasedFrame;
   /**
    * Written on the event thread by keyPressed and keyReleased, and moved into the per-frame masks
    * by updateKeys at the end of paint.
    */
   public static int keysPressedPending;
   public static int keysReleasedPending;
   public static int lastKey;
   /**
    * Reset on each key event and counted up by updateKeys, so it holds the number of frames since
    * the last press or release.
    */
   public static int keyIdleFrames;
   /**
    * Slot indices into objects in update order: fixed slots below activeStart, then the dynamic
    * slots gathered each gameplay frame up to activeCount, then live effects up to totalActive.
    */
   public static int[] activeList;
   public static GameObject[] objects;
   public static int firstActive;
   public static int firstDynamic;
   public static int dynamicEnd;
   public static int activeStart;
   public static int activeCount;
   public static int totalActive;
   /**
    * Per-layer draw lists of slot indices, seven layers of up to 70 entries. They are refilled
    * every gameplay frame and drawn layer by layer, so higher layers paint over lower ones.
    */
   public static int[][] layers;
   /**
    * Fill counts for layers. They are reallocated at the start of each gameplay frame, which
    * empties every list.
    */
   public static int[] layerCounts;
   public static int playerSlot;
   /**
    * Start of the effect range in objects. Effects occupy effectStart to the end; spawnEffect
    * grows the range downward, and the gameplay frame shrinks it by moving removed effects to its
    * front.
    */
   public static int effectStart;
   public static int leftWingSlot;
   public static int rightWingSlot;
   public static int sceneCounter1;
   public static int sceneCounter2;
   public static int sceneCounter3;
   public static int sceneCounter4;
   public static int sceneCounter5;
   public static GameObject player;
   public static GameObject lockedTarget;
   /**
    * One list of 13-byte records per path id, 101 ids, filled by loadPaths.
    */
   public static byte[][][] paths = new byte[101][][];
   /**
    * Camera top-left in 8.8 fixed point. Shifting right by 8 gives pixels, as drawGame does before
    * calling scrollMap.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Frames of white flash left; -1 means none. drawGame paints white on its even counts while no
    * shake runs.
    */
   public static int flashTimer = -1;
   /**
    * Frames of vertical shake left; -1 means none.
    */
   public static int shakeTimer = -1;
   public static int sceneCounter6;
   public static int sceneCounter7;
   public static int hudRefreshTimer;
   public static int lives;
   public static int continues;
   public static boolean vibrationOn = true;
   public static int volume;
   public static Random random = new Random();
   public static String[] strings;
   /**
    * Sprite table indexed by sprite id. Entries are created and freed per screen, and
    * freeLevelSprites keeps ids 9, 20, 28 and 56 across level unloads. Id 20 is the font used by
    * drawText and by the soft keys.
    */
   public static Sprite[] sprites = new Sprite[58];
   public static boolean restarting;
   public static int difficulty;
   public static boolean canPause = true;
   static String exitUrl = null;
   static final byte[] preloadSprites = {9, 28, 56};
   /**
    * For each level, the sprites that loadNextLevelSprite loads one per frame. The low byte is the
    * sprite id; bits 16 to 23, when nonzero, request a second load with bits 8 to 15 as its second
    * argument. Example: 8 | 1 << 8 | 1 << 16 loads sprite 8 and then calls load(1, 1, 1, 0,
    * false).
    */
   static final int[][] levelSprites = {{14, 25, 12, 54, 8, 10, 11, 21, 32, 33, 34}, {14, 25, 12, 54, 8, 10, 11, 52, 32, 35, 33, 34}, {14, 25, 12, 54, 8 | 1 << 8 | 1 << 16, 10, 11, 21, 32, 35, 33, 34}, {14, 25, 12, 54, 8, 10, 11, 21, 52, 32, 35, 33, 34}, {14, 25, 12, 54, 8, 10 | 1 << 8 | 1 << 16, 11, 21, 32, 33, 34}, {14, 25, 12, 54, 8, 10, 11 | 1 << 8 | 1 << 16, 52, 32, 35, 33, 34}, {14, 25, 12, 54, 8 | 1 << 8 | 1 << 16, 10, 11, 21, 52, 32, 33, 34}, {14, 25, 12, 54, 8, 10, 11, 21, 32 | 1 << 8 | 1 << 16, 35, 33, 34}, {14, 25, 12, 54, 8 | 1 << 8 | 1 << 16, 10 | 1 << 8 | 1 << 16, 11, 21, 52, 32, 35, 33 | 1 << 8 | 1 << 16, 34}};
   /**
    * Step within the current state; its meaning depends on the state. Starting at -3 gives state
    * 17 two idle logo frames before loading begins.
    */
   static int subState = -3;
   /**
    * Loading-bar position and goal for the level load in state 4. loadTotal is 9 plus the level's
    * sprite count, and never below 16.
    */
   static int loadProgress;
   static int loadTotal;
   /**
    * Where state 19 goes once menu assets are reloaded. startReload records the state and subState
    * that are current at the call.
    */
   static int returnState;
   static int returnSubState;
   static boolean returnToMenu;
   static String introText1 = null;
   static String introText2 = null;
   static Image logoImage = null;
   static int portalKey = 0;
   /**
    * Nine x,y pairs giving the mission map marker and cursor target for each mission index.
    */
   static int[] mapPoints = {40, 140, 70, 120, 52, 92, 96, 100, 124, 76, 88, 56, 140, 40, 110, 24, 150, 14};
   static long splashTime;
   static int splashStep;
   static int letterbox;
   static boolean skipCutscene;
   static int tileFlashCount;
   /**
    * Plane objects shown on the plane select screen, one per entry of planeSprites. They are built
    * in state 16 step 7 and dropped when the screen is left.
    */
   static GameObject[] previewPlanes = new GameObject[4];
   static int planeIndex;
   /**
    * Sprite id of each selectable plane, also used as the player object's type.
    */
   static final byte[] planeSprites = {40, 41, 42, 43};
   static final int[] planeNameIds;
   /**
    * Two ratings per plane, read at planeIndex * 2 and planeIndex * 2 + 1. drawPlaneSelect shows a
    * filled pip for each level from 1 to 3 that is not above the rating.
    */
   static final byte[] planeStats;
   static final int[] portraitIds;
   static final int[] planeDescIds;
   static final byte[] planeAnims;
   static int descScrollX;
   static int mapCursorX;
   static int mapCursorY;
   static int briefingScrollY;
   static boolean mapReady;
   static GameObject tutorialTarget;
   static int tutorialTimer;
   static boolean tutorialFired;
   static int creditsY;
   static String[] creditLines;
   static int creditCount;
   static int creditsHeight;
   static boolean creditsReturnToMenu;
   static Image portraitLeft;
   static Image portraitRight;
   static int dialogStart;
   static boolean dialogActive;
   static boolean dialogClosing;
   static int dialogTimer;
   static boolean dialogLeftSpeaking;
   static boolean dialogLoadsAssets;
   static int dialogCount;
   static int dialogIndex;
   static boolean leftKeepText;
   static boolean rightKeepText;
   static String lastDialogText;
   static int leftPortraitX;
   static int rightPortraitX;
   static int shownLives;
   static int lifeAnimFrame;
   static int lifeAnimLength;
   static boolean lifeAnimating;
   static int lifeAnimIndex;
   static boolean hudDirty;
   static boolean redraw;
   static int loadStep;
   static final int[] missionLevels;
   /**
    * Tileset sources by index. A missionTiles value below 10 names a file here directly; a larger
    * value names file value / 10, decoded with palette value % 10.
    */
   static final String[] tileFiles;
   /**
    * First and second tileset per mission. A -1 second entry makes the second set share the first.
    */
   static final int[][] missionTiles;
   public static Image tileImageA;
   public static Image tileImageB;
   public static boolean tileFlashing;
   public static int counter;
   public static int savedSpecial;
   /**
    * Bytes of the current scene chunk, usually Sprite.buffer itself, starting at sceneDataOffset.
    */
   static byte[] sceneData;
   static int[] sceneOffsets;
   static int sceneObjectCount;
   static int checkpointCount;
   /**
    * State bits per scene entry: 0x80 persistent, 0x40 chained, 0x20 camera-relative, 0x10 not
    * camera-relative, 8 chain alive, 2 freed for good, 1 spawned or not placed by bounds. The
    * gameplay frame spawns an entry only while bits 0x80, 0x20, 2 and 1 are all clear.
    */
   public static byte[] sceneFlags;
   /**
    * Four fixed-point bounds per scene entry (left, top, right, bottom). They are filled only for
    * entries that are neither camera-relative nor persistent.
    */
   public static int[] sceneBounds;
   /**
    * Per-slot flags. Bit 0x80 marks a slot in use; findFreeSlot skips such slots and freeSlot
    * clears the bit.
    */
   public static byte[] slotFlags;
   public static GameObject scriptObject;
   public static byte[][] scripts;
   public static int scriptCount;
   private static boolean[] scriptUsed;
   static GameObject camera;
   static int sceneDataOffset;
   /**
    * Fixed-point x,y of each checkpoint in chain order, followed by a -1,-1 pair after the last
    * one.
    */
   public static int[] checkpointPositions;
   /**
    * Eleven bytes per checkpoint, copied from params[1] onward. startLevel reads bytes 6 and 8 as
    * speeds and bit 0x10 of byte 10 as the loop flag.
    */
   public static byte[] checkpointData;
   public static final byte[] boxTemplate;
   public static final byte[] effectBox;
   public static final byte[] hitBox;
   /**
    * Two bytes per map cell. Byte 0 holds flip bits 0x80 and 0x40, the second-tileset bit 0x20 and
    * the collision bits 0x1f; byte 1 holds the tile number. It often aliases Sprite.buffer from
    * mapDataOffset.
    */
   public static byte[] mapData;
   public static int mapWidth;
   public static int mapHeight;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   public static int mapFixedWidth;
   static int mapDataOffset;
   /**
    * Bytes of Sprite.buffer taken so far by frame data, then map data, then scene data. It is
    * reset to 0 before loadFrames.
    */
   static int bufferUsed;
   /**
    * The first frameSetCount entries give each set's first entry index; the entries after them
    * give each frame's start in frameData.
    */
   static short[] frameOffsets;
   static byte[] frameData;
   static short[] paletteOffsets;
   static byte[] paletteData;
   static int frameSetCount;
   private static int tileLeft;
   private static int tileTop;
   private static int tileRight;
   private static int tileBottom;
   public static boolean redrawMap;
   public static int mapOffsetY;
   public static int mapOffsetX;
   public static Image tilesetA;
   public static Image tilesetB;
   public static int tilesetAColumns;
   public static int tilesetBColumns;
   /**
    * Ring buffer of 21 by 16 tiles of 16 pixels (336 by 256) that holds the map around the view.
    * Between levels it also caches the static menu, difficulty, plane and mission map screens.
    */
   private static Image mapBuffer;
   public static Graphics bufferGraphics;
   public static int enemyTotal;
   public static int killPercent;
   public static int totalScore;
   public static int bonusScore;
   public static int groundKills;
   public static int airKills;
   public static int livesLeft;
   public static int medalFrame;
   public static boolean enteringName;
   static int rank;
   /**
    * Cumulative end offsets, two bytes each, of the chunks in the resource file that is open.
    */
   static byte[] indexTable;
   static int chunkSize;
   static DataInputStream input;
   /**
    * Key-mask sequences that checkCheat matches press by press. Both have seven entries, matching
    * its limit of 7.
    */
   static final int[] menuCheatSequence;
   static final int[] gameCheatSequence;
   static int cheatProgress;
   public static boolean cheatActive;
   static int speedFactor;
   static int damageFactor;
   static boolean inputLocked;
   /**
    * Seven bytes per menu row. A menu's header row holds the parent menu in byte 3, the parent
    * selection in byte 4 and the item count in byte 5; its items follow on the next rows with the
    * text id in byte 0, soft keys in 2 and 3, kind in 4, target in 5 and option value in 6.
    */
   public static byte[] menuData;
   static int unlockTimer;
   static int tutorialStep;
   static boolean playMenuMusic;
   public static int menuId;
   public static int menuSelection;
   public static int titleDone;
   public static boolean inGameMenu;
   public static int menuValue;
   public static int highlightY;
   static int blinkCounter;
   static boolean menuInputEnabled;
   static int menuAction;
   static boolean jumpToMissionSelect;
   static boolean quickStart;
   /**
    * Font module for each character from U+00A1 to U+00FF, indexed by the character minus 161.
    */
   private static final short[] latinGlyphs;
   /**
    * Font module for each capital letter from U+0410, indexed by the character minus 1040.
    */
   private static final short[] cyrillicGlyphs;
   public static int lineHeight;
   public static boolean highlightText;
   public static int textStart;
   public static int textEnd;
   public static boolean textFinished;
   static String wrappedText;
   private static char[] nameChars;
   private static char[] nameDisplay;
   private static int nameCursor;
   private static long nameTime;
   public static int nameLastKey;
   private static boolean nameAutoAdvance;
   private static final char[] alphabet;
   static boolean fourthPlaneLocked;
   static boolean showAltEnding;
   static RecordStore recordStore;
   /**
    * Byte and bit in progress that mark each level complete. Every level uses bit 0 of its own
    * byte, whose bit 0x20 marks the level unlocked.
    */
   static final int[] levelSaveIndex;
   static final int[] levelSaveBit;
   /**
    * Record image: progress at bytes 0 to 55 and high scores at 56 to 175, then single bytes: 176
    * fourth-plane lock, 177 marker by the extra screen item, 178 marker by the fourth difficulty,
    * 179 fourth difficulty offered, 180 vibration.
    */
   static byte[] saveData;
   /**
    * Save fields: bytes 0 to 8 level flags, 9 difficulty, 10 plane, 11 continues, 12 lives, 13
    * special count, 14 to 19 name, 20 to 55 the nine big-endian best level scores.
    */
   static byte[] progress;
   /**
    * Ten 12-byte entries: used flag, plane, six name bytes and a big-endian score.
    */
   static byte[] highScores;
   static byte slotCounter;
   public static int currentSound;
   public static byte[] musicTracks;
   public static byte[] effectTracks;
   public static TimerThread soundPlayer;
   /**
    * Sound queued by requestSound and started by processSound on the game thread; -1 means none.
    */
   public static int pendingSound;
   public static int pendingStop;
   public static boolean interrupted;
   public static int resumeSound;
   /**
    * Start time of the previous frame, checked by checkInterrupt to detect a suspension.
    */
   static long lastFrameTime;

   static {
      planeNameIds = new int[]{91, 92, 93, 94};
      planeStats = new byte[]{2, 2, 3, 1, 1, 3, 3, 3};
      portraitIds = new int[]{100, 101, 102, 103};
      planeDescIds = new int[]{95, 96, 97, 98};
      planeAnims = new byte[]{1, 2, 3, 4};
      mapReady = false;
      leftKeepText = false;
      rightKeepText = false;
      lastDialogText = null;
      // Portraits start off screen and slide in, the left one from 320 to 7 and the right one from
      // -54 to 259.
      leftPortraitX = 320;
      rightPortraitX = -54;
      hudDirty = true;
      loadStep = 0;
      missionLevels = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
      tileFiles = new String[]{"/tile0.png", "/Submarine.PNG", "/Normandy.png", "", "", "/German_castle.hdp"};
      missionTiles = new int[][]{{0, -1}, {2, -1}, {1, 0}, {50, 51}, {0, 2}, {1, -1}, {2, 0}, {51, 50}, {0, 1}};
      counter = 0;
      savedSpecial = 0;
      boxTemplate = new byte[]{-12, -12, 12, 12};
      effectBox = new byte[]{-3, -4, 3, 4};
      hitBox = new byte[]{-5, -6, 5, 6};
      enteringName = false;
      rank = 0;
      menuCheatSequence = new int[]{8192, 512, 128, 32768, 64, 64, 64};
      gameCheatSequence = new int[]{128, 32768, 512, 8192, 128, 32768, 512};
      cheatProgress = 0;
      cheatActive = false;
      speedFactor = 1;
      damageFactor = 1;
      inputLocked = false;
      playMenuMusic = true;
      titleDone = 0;
      menuValue = 0;
      blinkCounter = 0;
      menuInputEnabled = true;
      jumpToMissionSelect = false;
      quickStart = false;
      latinGlyphs = new short[]{0, 66, 43, 78, 56, 30, 50, 1, 34, 64, 27, 12, 12, 49, 12, 78, 10, 17, 18, 6, 84, 47, 13, 11, 16, 78, 29, 14, 14, 14, 30, 32, 32, 32, 32, 32, 32, 32, 34, 36, 36, 36, 36, 40, 40, 40, 40, 35, 45, 46, 46, 46, 46, 46, 87, 46, 52, 52, 52, 52, 56, 47, 33, 64, 64, 64, 64, 64, 64, 64, 66, 68, 68, 68, 68, 72, 72, 72, 72, 67, 77, 78, 78, 78, 78, 78, 14, 78, 84, 84, 84, 84, 88, 79, 88};
      cyrillicGlyphs = new short[]{181, 149, 150, 151, 152, 68, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 180, 170, 172, 173, 174, 175, 176, 177, 178, 179, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      lineHeight = 11;
      highlightText = false;
      textFinished = false;
      nameChars = new char[6];
      nameDisplay = new char[6];
      nameTime = 0L;
      nameLastKey = 0;
      nameAutoAdvance = false;
      alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
      fourthPlaneLocked = true;
      showAltEnding = false;
      recordStore = null;
      levelSaveIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
      levelSaveBit = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
      saveData = new byte[182];
      progress = new byte[56];
      highScores = new byte[120];
      slotCounter = 0;
      currentSound = -1;
      musicTracks = new byte[]{3};
      effectTracks = new byte[]{0, 1, 2};
      pendingSound = -1;
      pendingStop = -1;
      resumeSound = -1;
   }

   /**
    * Shows the canvas full screen and starts the sound player thread. It then starts the frame
    * loop on its own thread before initialising ExtraScreen for a 320 by 240 area.
    */
   public GameCanvas(GloftHAWX owner) {
      setFullScreenMode(true);
      midlet = owner;
      running = true;
      Display.getDisplay(midlet).setCurrent(this);
      soundPlayer = new TimerThread();
      soundPlayer.start();
      (new Thread(this)).start();
      ExtraScreen.init(midlet, this, 320, 240);
   }

   /**
    * Frame loop. Each pass paints synchronously, then spins with yields, servicing queued sounds,
    * until the frame time has elapsed. When the loop ends, an exit request opens exitUrl through
    * the platform before the application is destroyed.
    */
   public final void run() {
      lastFrameTime = System.currentTimeMillis();
      while(running) {
         frameStart = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         // While a cutscene is being skipped the wait is left out, so scripted frames run as fast
         // as painting allows.
         if(scriptObject == null || !skipCutscene) {
            do {
               Thread.yield();
               processSound();
            } while(System.currentTimeMillis() < frameStart + (slowMode?100:10));
         }

         ++frameCount;
         // An exit request stops both loops and clears the display; the platform request follows
         // after the loop.
         if(exitRequested) {
            Thread.yield();
            running = false;
            TimerThread.running = false;
            Display.getDisplay(midlet).setCurrent(null);
         }
      }

      if(exitRequested) {
         try {
            midlet.platformRequest(exitUrl);
         } catch (Exception ex) {
         }
      } else {
         // Ordinary shutdown, for example after the quit screen sets running to false.
         TimerThread.running = false;
         Display.getDisplay(midlet).setCurrent(null);
      }

      midlet.destroyApp(true);
      midlet.notifyDestroyed();
      midlet = null;
   }

   /**
    * Each repaint runs exactly one game frame. Key masks are latched after updateState, so presses
    * arriving during this frame are seen by the next one.
    */
   public final void paint(Graphics g) {
      graphics = g;
      checkInterrupt();
      // After a suspension, clear stale keys and black out the screen once; resumeGame sets
      // interrupted to request this.
      if(interrupted && state >= 1) {
         clearKeys();
         interrupted = false;
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 320, 240);
      }

      updateState();
      updateKeys();
   }

   /**
    * Advances and draws the current screen for one frame by dispatching on state. Most screens
    * also switch state or subState here, and the new value is handled on the following frame.
    * Screens that set titleId get a heading drawn after the switch.
    */
   private static void updateState() {
      int titleId = -1;
      if(state != currentState) {
         currentState = state;
      }

      titleOffsetY = 0;
      switch(currentState) {
      case 1:
         {
            long elapsed;
            // Elapsed time in tenths of a second since the step began. Each splash step stays up
            // to ten seconds, and a backward clock jump of ten seconds or more also ends the step.
            if((elapsed = (System.currentTimeMillis() - splashTime) / 100L) > -100L && elapsed < 100L) {
               if(splashStep == 0) {
                  fillBox(16777215, -1, 0, 0, 320, 240);
                  drawImage(logoImage, (320 - logoImage.getWidth()) / 2, (240 - logoImage.getHeight()) / 2);
                  break;
               }

               if(splashStep == 1) {
                  fillBox(0, -1, 0, 0, 320, 240);
                  drawText(introText1, 0, 100, 320, 512, false, 1);
                  break;
               }

               if(splashStep == 2) {
                  fillBox(0, -1, 0, 0, 320, 240);
                  sprites[57].drawFrame(graphics, 1, 160, 120, 0, 0, 0);
                  drawText(introText2, 0, 130, 320, 512, false, 1);
                  break;
               }

               if(splashStep == 3) {
                  fillBox(0, -1, 0, 0, 320, 240);
                  sprites[57].drawFrame(graphics, 2, 160, 120, 0, 0, 0);
               }
               break;
            }

            // Steps 0 to 3 are the logo, the first text, an image with the second text, and a
            // final image. After step 3 the splash assets are dropped and the preload screen
            // starts with the sound prompt.
            if(splashStep < 3) {
               ++splashStep;
               splashTime = System.currentTimeMillis();
               break;
            }

            logoImage = null;
            introText1 = null;
            introText2 = null;
            sprites[57] = null;
            loadMenus();
            // Menu row 14, byte 6 mirrors the vibration setting loaded earlier, with 0 for on.
            setMenuByte(14, 6, vibrationOn?0:1);
            state = 2;
            subState = -2;
            fillBox(0, -1, 0, 0, 320, 240);
            drawLoadingBar(subState, 4);
            collectGarbage();
            break;
         }
      // Preload. subState -2 waits on the sound prompt; after that, each frame performs one
      // loading step and advances, so the bar fills over preloadSprites.length + 8 steps. With
      // three preload sprites, steps 0 to 2 load sprites 9, 28 and 56, and step 11 opens the main
      // menu.
      case 2:
         fillBox(0, -1, 0, 0, 320, 240);
         if(subState >= 0) {
            drawLoadingBar(subState, preloadSprites.length + 8);
         }

         if(subState == -2) {
            drawText(new StringBuffer().append(strings[38]).append(strings[39]).toString(), 0, 76, 320, 512, false, 1);
            drawSoftKeys(true, 95, 94);
            // The mask of key code 6 turns sound on at medium volume and key code 7 leaves it off;
            // both record the choice in menu row 13.
            if(isPressed(524288)) {
               volume = TimerThread.volumeMedium;
               requestSound(0);
               setMenuByte(13, 6, 0);
               subState = -1;
            }

            if(isPressed(262144)) {
               volume = TimerThread.volumeOff;
               setMenuByte(13, 6, 1);
               subState = -1;
            }
         } else if(subState >= 0 && subState < preloadSprites.length) {
            sprites[preloadSprites[subState]] = new Sprite(preloadSprites[subState]);
            sprites[preloadSprites[subState]].load(0, 0, -1, -1, true);
         } else if(subState == preloadSprites.length) {
            // Sprite 20 was created in state 17; this loads the rest of its data.
            sprites[20].load(0, 0, -1, -1, false);
         } else if(subState == preloadSprites.length + 1) {
            sprites[36] = new Sprite(36);
            sprites[36].load(0, 0, -1, -1, false);
            sprites[36].load(1, 0, -1, -1, true);
         } else if(subState == preloadSprites.length + 2) {
            sprites[36].load(1, 0, -1, -1, true);
         } else if(subState == preloadSprites.length + 3) {
            sprites[37] = new Sprite(37);
            sprites[37].load(0, 0, -1, -1, true);
         } else if(subState == preloadSprites.length + 4) {
            sprites[53] = new Sprite(53);
            sprites[53].load(0, 0, -1, -1, true);
         } else if(subState == preloadSprites.length + 5) {
            loadSound(-2);
            loadSound(0);
         } else if(subState == preloadSprites.length + 6) {
            // syncSave(false) reads or creates the save record, and the next step writes it back.
            loadPaths();
            syncSave(false);
         } else if(subState == preloadSprites.length + 7) {
            syncSave(true);
         } else if(subState == preloadSprites.length + 8) {
            buildCredits();
            state = 3;
            openMenu(3, 0);
            subState = 0;
         }

         // subState -2 does not advance by itself; only the prompt above moves it to -1.
         if(subState >= -1) {
            ++subState;
            collectGarbage();
         }
         break;
      case 3:
         updateMenu();
         break;
      case 4:
         // Waits five frames with keys cleared before loading. resumeGame sets counter to 5, which
         // skips this wait.
         if(counter < 5) {
            ++counter;
            clearKeys();
            collectGarbage();
            return;
         }

         redraw = true;
         // Level load, one step per frame: 0 frees menu assets, 1 and 2 build the tilesets, 3
         // loads level sprites, 4 the plane sprite plus frame and map data, 5 the portrait, 7 the
         // scene, 8 the object pool, and 9 waits for the bar before starting play.
         if(subState == 0) {
            loadProgress = subState;
            // For level 0, with 11 sprite entries, loadTotal is 20.
            loadTotal = 9 + levelSprites[levelIndex].length;
            if(loadTotal < 16) {
               loadTotal = 16;
            }

            freeSprite(36);
            freeSprite(37);
            freeSprite(53);
            freeCredits();
            releaseSound(3);
         } else if(subState == 3) {
            // The decrement cancels the increment below, so step 3 repeats once per sprite until
            // loadNextLevelSprite advances subState itself.
            loadNextLevelSprite();
            --subState;
         } else if(subState == 4) {
            if(sprites[planeSprites[planeIndex]] == null) {
               sprites[planeSprites[planeIndex]] = new Sprite(planeSprites[planeIndex]);
               if(planeSprites[planeIndex] == 41) {
                  sprites[planeSprites[planeIndex]].load(1, 0, -1, -1, false);
                  sprites[planeSprites[planeIndex]].load(0, 0, -2, 1, true);
               } else {
                  sprites[planeSprites[planeIndex]].load(0, 0, -1, -1, true);
               }
            }

            collectGarbage();
            // Frame data is written from the start of Sprite.buffer, and the map and later the
            // scene are placed after it, so this order has to hold.
            bufferUsed = 0;
            loadFrames();
            loadMap();
            // Cleared so that loadScene assigns the first type 12 object to the left wing slot.
            leftWingSlot = 0;
         } else if(subState == 1) {
            try {
               int tileSet;
               // A value below 10 names a plain image file. Otherwise it is file value / 10 with
               // palette value % 10, so 51 reads tileFiles[5] with its second palette.
               if((tileSet = missionTiles[missionIndex][0]) < 10) {
                  tilesetA = Image.createImage(tileFiles[tileSet]);
               } else {
                  InputStream stream = openResource(tileFiles[tileSet / 10]);
                  byte[] raw = new byte[16000];
                  // read can return fewer bytes than asked, so the loop repeats until 16000 bytes
                  // are read or the stream ends.
                  for(int read = 0, count; read < 16000 && (count = stream.read(raw, read, 16000 - read)) > 0; read += count) {
                  }
                  closeStream(stream);
                  if(tileSet % 10 == 0) {
                     tileImageA = createTileImage(raw, 0);
                     tilesetA = tileImageA;
                  } else {
                     tileImageA = createTileImage(raw, 1);
                     tilesetA = tileImageA;
                  }
               }

               // Tiles are 16 pixels square, so this is the number of tiles per row that drawTiles
               // uses.
               tilesetAColumns = tilesetA.getWidth() / 16;
               collectGarbage();
            } catch (Exception ex) {
            }
         } else if(subState == 2) {
            try {
               int tileSet;
               if((tileSet = missionTiles[missionIndex][1]) != -1) {
                  if(tileSet < 10) {
                     tilesetB = Image.createImage(tileFiles[tileSet]);
                  } else {
                     InputStream stream = openResource(tileFiles[tileSet / 10]);
                     byte[] raw = new byte[16000];
                     for(int read = 0, count; read < 16000 && (count = stream.read(raw, read, 16000 - read)) > 0; read += count) {
                     }
                     closeStream(stream);
                     if(tileSet % 10 == 0) {
                        tileImageB = createTileImage(raw, 0);
                        tilesetB = tileImageB;
                     } else {
                        tileImageB = createTileImage(raw, 1);
                        tilesetB = tileImageB;
                     }
                  }

                  tilesetBColumns = tilesetB.getWidth() / 16;
               } else {
                  // With no second set, cells carrying the 0x20 bit draw from the first set.
                  tilesetB = tilesetA;
                  tilesetBColumns = tilesetAColumns;
               }
            } catch (Exception ex) {
            }
         } else if(subState == 5) {
            try {
               if(portraitLeft == null) {
                  // Both speakers share one portrait image.
                  portraitRight = portraitLeft = Image.createImage(strings[portraitIds[planeIndex]]);
               }

               collectGarbage();
            } catch (Exception ex) {
            }
         } else if(subState != 6) {
            if(subState == 7) {
               loadScene(levelIndex);
            } else if(subState == 8) {
               createObjects();
            } else if(subState == 9) {
               // Pads with extra frames until the bar is nearly full, then starts play in state 5.
               if(loadProgress >= loadTotal - 1) {
                  startLevel(false);
                  clearKeys();
                  state = 5;
                  subState = -1;
               } else {
                  --subState;
               }
            }
         }

         counter = 0;
         ++subState;
         ++loadProgress;
         collectGarbage();
         if(redraw) {
            redraw = false;
            fillBox(0, -1, 0, 0, 320, 240);
            drawText(strings[86], 0, 162, 320, 512, false, 1);
            // The bar frame scales loadProgress, capped at 16, across the animation's frames.
            sprites[56].drawAnimFrame(graphics, 0, (loadProgress < 16?loadProgress:16) * (sprites[56].getFrameCount(0) - 1) / 16, 160, 182, 0, 0, 0);
            drawText(strings[108 + missionIndex * 3], 5, 5, 320, 256, false, 1);
            drawText(strings[108 + missionIndex * 3 + 1], 5, 18, 315, 256, false, 1);
            drawText(strings[108 + missionIndex * 3 + 2], 0, 41, 320, 512, false, 1);
         }

         drawSoftKeys(true, 255, 255);
         break;
      case 5:
         {
            // Gameplay frame: rebuild the active and layer lists, spawn entries that scrolled into
            // view, retire objects and effects that left it, update objects, draw, and check for
            // pause. listEnd starts after the fixed slots, whose activeList entries createObjects
            // set once.
            int listEnd = activeStart;
            layerCounts = new int[layers.length];
            // The player is the first entry in its layer list every frame.
            layers[player.layer][layerCounts[player.layer]++] = playerSlot;
            for(int i = 0; i < sceneObjectCount; ++i) {
               // An entry spawns once its bounds touch the view, provided it is not persistent,
               // camera-relative, freed for good or already spawned.
               if((sceneFlags[i] & 2) == 0 && (sceneFlags[i] & 0x20) == 0 && (sceneFlags[i] & 1) == 0 && (sceneFlags[i] & 0x80) == 0 && isSceneObjectVisible(i)) {
                  spawnSceneObject(i, 0);
               }
            }

            for(int slot = firstDynamic; slot < dynamicEnd; ++slot) {
               if((slotFlags[slot] & 0x80) != 0) {
                  // A removed chain member unlinks itself from its neighbours, and if it still had
                  // health its entry's chain bit 8 is cleared. The freed entry then gets bit 2 so
                  // it does not spawn again.
                  if(objects[slot].removed) {
                     if(objects[slot].chained) {
                        if(objects[slot].parent != null) {
                           objects[slot].parent.next = objects[slot].next;
                        }

                        if(objects[slot].next != -1) {
                           objects[objects[slot].next].parent = objects[slot].parent;
                        }

                        if(objects[slot].health > 0) {
                           sceneFlags[objects[slot].sceneIndex] &= 0xf7;
                        }
                     }

                     freeSlot(slot);
                     if(objects[slot].sceneIndex != -1) {
                        sceneFlags[objects[slot].sceneIndex] |= 2;
                     }
                  } else if(objects[slot].persistent) {
                     // Persistent objects stay active wherever they are, without visibility
                     // checks.
                     activeList[listEnd++] = slot;
                     int layer;
                     if((layer = objects[slot].layer) >= 0) {
                        layers[layer][layerCounts[layer]++] = slot;
                     }
                  } else if(!objects[slot].cameraRelative) {
                     if(isVisible(objects[slot])) {
                        // Type 2 objects join the update list but get no draw layer and no reset
                        // here.
                        if(objects[slot].type == 2) {
                           activeList[listEnd++] = slot;
                        } else {
                           // reset(false) runs every frame for visible objects, except while a
                           // script runs with its first freeze or hold flag set.
                           if(scriptObject == null || (GameObject.freezeFlags == null || GameObject.freezeFlags.length <= 0 || !GameObject.freezeFlags[0]) && (GameObject.holdFlags == null || GameObject.holdFlags.length <= 0 || !GameObject.holdFlags[0])) {
                              objects[slot].reset(false);
                           }

                           int layer;
                           if((layer = objects[slot].layer) >= 0) {
                              layers[layer][layerCounts[layer]++] = slot;
                           }

                           activeList[listEnd++] = slot;
                        }
                     } else if(objects[slot].seen) {
                        // Once seen, an object that leaves the view is removed; one not seen yet
                        // waits off screen.
                        objects[slot].removed = true;
                     }
                  } else if(!isVisible(objects[slot]) && objects[slot].seen) {
                     // Camera-relative objects are removed only after being seen and then leaving
                     // the view.
                     objects[slot].removed = true;
                  } else {
                     activeList[listEnd++] = slot;
                     int layer;
                     if((layer = objects[slot].layer) >= 0) {
                        layers[layer][layerCounts[layer]++] = slot;
                     }
                  }
               }
            }

            // restarting lasts one gameplay frame, long enough for spawnSceneObject to discard
            // type 2 objects during a restart.
            if(restarting) {
               restarting = false;
            }

            activeCount = listEnd;
            // Removed effects are swapped to the front of the effect range and effectStart moves
            // past them, so live effects stay contiguous at the end. Effects with that exact flags
            // value are removed only after being seen; others with no bits in 0xff0000 go as soon
            // as they are off screen; persistent ones are kept.
            for(int i = effectStart; i < objects.length; ++i) {
               if(!objects[i].removed) {
                  if(objects[i].flags == -2147483568) {
                     if(!isVisible(objects[i]) && objects[i].seen && !objects[i].persistent) {
                        objects[i].removed = true;
                     }
                  } else if((objects[i].flags & 0xff0000) == 0 && !isVisible(objects[i]) && !objects[i].persistent) {
                     objects[i].removed = true;
                  }
               }

               if(objects[i].removed) {
                  // move the removed effect to the front of the effect range
                  GameObject swap = objects[i];
                  objects[i] = objects[effectStart];
                  objects[effectStart] = swap;
                  objects[i].slot = i;
                  objects[effectStart].slot = effectStart;
                  ++effectStart;
               }
            }

            // Each live effect has a layer, since spawnEffect gives it 6 or its source's layer.
            for(int i = effectStart; i < objects.length; ++i) {
               activeList[listEnd++] = i;
               int layer = objects[i].layer;
               layers[layer][layerCounts[layer]++] = i;
            }

            totalActive = listEnd;
            // Normal play updates every active object from firstActive. After a cutscene the
            // letterbox bars shrink one step per frame, and pausing waits until they are gone.
            if(scriptObject == null) {
               for(int i = firstActive; i < listEnd; ++i) {
                  objects[activeList[i]].update();
               }

               if(!player.removed && letterbox > 0) {
                  hudDirty = true;
                  --letterbox;
                  canPause = false;
                  if(letterbox == 0) {
                     canPause = true;
                  }
               }
            } else {
               // Scripted cutscene: the camera follows its own move, the player is held on action
               // 0, and only types 2, 4 and 51 are updated; type 28 objects are reset and type 9
               // objects removed. The letterbox grows to 5 steps, 20 pixels per bar.
               canPause = false;
               camera.move();
               player.setAction(0);
               GameObject.updateScript();
               if(GameObject.scriptDone) {
                  scriptObject.removed = true;
                  scriptObject = null;
                  GameObject.endScript();
                  skipCutscene = false;
                  canPause = true;
               }

               objects[leftWingSlot].update();
               objects[rightWingSlot].update();
               for(int i = firstActive; i < listEnd; ++i) {
                  if(objects[activeList[i]].type != 2 && objects[activeList[i]].type != 4 && objects[activeList[i]].type != 51) {
                     if(objects[activeList[i]].type == 28) {
                        objects[activeList[i]].reset(true);
                     } else if(objects[activeList[i]].type == 9) {
                        objects[activeList[i]].removed = true;
                     }
                  } else {
                     objects[activeList[i]].update();
                  }
               }

               if(letterbox < 5) {
                  ++letterbox;
               }

               // Key code 7 skips the cutscene; run then stops waiting between frames until the
               // script ends.
               if(isPressed(262144)) {
                  skipCutscene = true;
                  keysPressed = 0;
                  canPause = true;
               }
            }

            // Nothing is drawn while a cutscene is being skipped.
            if(state == 5 && (scriptObject == null || !skipCutscene)) {
               drawGame(true);
            }

            // Key code 6 opens the in-game menu, but only when pausing is allowed and no letterbox
            // is shown.
            if(isPressed(524288) && canPause && letterbox <= 0 && state != 10) {
               state = 3;
               stopSound();
               openMenu(15, 0);
               redraw = true;
            }
            break;
         }
      // End of a life or mission: high-score name entry, a continue prompt while the player is
      // dead with continues left, or otherwise a ten-frame banner before unloading. In the prompt,
      // subState 0 or above asks to continue and a negative value asks to confirm quitting.
      case 6:
         if(redraw) {
            redraw = false;
            drawGame(false);
            drawBackground(0);
         }

         drawMenuBackground(1);
         if(enteringName) {
            fillBox(0, 16777215, 0, 40, 320, 130);
            graphics.setColor(16777215);
            if(frameCount % 6L < 3L) {
               drawText(strings[64], 0, 50, 320, 512, false, 1);
            }

            // Total of the nine best level scores in progress.
            int total = 0;
            for(int i = 0; i < 9; ++i) {
               total += readInt(progress, 20 + i * 4);
            }

            drawText(new StringBuffer().append(strings[60]).append("  ").append(formatNumber(total)).toString(), 0, 75, 320, 512, false, 0);
            drawText(new StringBuffer().append(strings[59]).append("  ").append(rank).toString(), 0, 90, 320, 512, false, 0);
            drawText(strings[65], 0, 110, 320, 512, false, 0);
            updateNameEntry();
            return;
         }

         if(player.health <= 0 && continues != 0) {
            if(subState >= 0) {
               drawSoftKeys(true, 95, 94);
            } else {
               drawSoftKeys(true, 93, 94);
            }

            fillBox(0, 16777215, 0, 67, 320, 72);
            drawText(subState >= 0?strings[48]:strings[49], 0, 70, 320, 512, false, 0);
            drawText(subState >= 0?strings[50]:strings[51], 0, 84, 320, 512, false, 1);
            if(subState >= 0) {
               drawText(continues > 0?new StringBuffer().append(continues).toString():strings[52], 0, 97, 320, 512, false, 1);
            }

            drawText(new StringBuffer().append(strings[60]).append("  ").append(totalScore).toString(), 0, 125, 320, 512, false, 0);
            // 526352 combines the masks of key codes 5 and 6 and KEY_NUM5, so any of them
            // confirms. Continuing restarts from the saved checkpoint; quitting unloads the level
            // and reloads menu assets before the mission map.
            if(isPressed(526352)) {
               clearScores();
               GameObject.savedSpecialCount = 0;
               GameObject.specialCount = 0;
               if(subState >= 0) {
                  startLevel(true);
                  state = 5;
                  stopSound();
               } else {
                  unloadLevel();
                  state = 16;
                  subState = 6;
                  startReload(false);
               }

               // Negative counts are kept at -1.
               if(continues < 0) {
                  continues = -1;
               }
               break;
            }

            if(isPressed(262144)) {
               subState = subState >= 0?-1:0;
            }
            break;
         }

         // The banner shows for ten frames: strings[45] with no continues, otherwise the mission
         // number.
         if(subState++ < 10) {
            fillBox(0, 16777215, 0, 90, 320, 28);
            if(continues == 0) {
               drawText(strings[45], 0, 98, 320, 512, false, 1);
            } else {
               drawText(new StringBuffer().append(strings[107]).append(" ").append(missionIndex + 1).append(" ").append(strings[66]).toString(), 0, 98, 320, 512, false, 1);
            }

            letterbox = 0;
            break;
         }

         unloadLevel();
         // With no continues, progress resets and the menu is reloaded. Otherwise the results
         // tally runs at the fast frame rate, with keys ignored until its first line appears.
         if(continues == 0) {
            levelIndex = 0;
            state = 3;
            resetProgress();
            startReload(true);
         } else {
            subState = 0;
            state = 8;
            slowMode = false;
            inputLocked = true;
            startReload(false);
         }

         keysPressed = 0;
         keysActive = 0;
         keysHeld = 0;
         keysReleasedPending = 0;
         clearKeys();
         break;
      case 7:
         if(!inGameMenu) {
            drawMenuBackground(0);
            drawText(strings[150], 0, 35, 320, 512, false, 1);
            drawText(new StringBuffer().append(strings[38]).append(strings[42]).toString(), 0, 105, 320, 512, false, 1);
         } else {
            if(redraw) {
               redraw = false;
               drawGame(false);
               drawBackground(0);
            }

            drawMenuBackground(1);
            setClip(graphics, 0, 0, 320, 240);
            fillBox(0, 16777215, 0, 90, 320, 63);
            drawText(strings[150], 0, (21 - lineHeight) / 2, 320, 512, false, 1);
            if(subState == 1) {
               drawText(new StringBuffer().append(strings[38]).append(strings[41]).toString(), 0, 105, 320, 512, false, 1);
            } else {
               drawText(new StringBuffer().append(strings[38]).append(strings[42]).toString(), 0, 105, 320, 512, false, 1);
            }
         }

         // Confirm: subState 1 abandons the level for the main menu, and subState 0 stops the
         // frame loop to quit. Either way the save is written.
         if(isPressed(524288)) {
            if(subState == 1) {
               requestSound(0);
               state = 3;
               GameObject.specialCount = savedSpecial;
               unloadLevel();
               subState = 0;
               startReload(true);
            } else {
               soundPlayer.pause();
               running = false;
               currentState = 20;
            }

            syncSave(true);
         } else if(isPressed(262144)) {
            // Back returns to whichever menu opened this screen.
            subState = 0;
            state = 3;
            if(!inGameMenu) {
               openMenu(3, 0);
            } else {
               openMenu(15, 0);
               redraw = true;
            }
         }

         drawSoftKeys(true, 93, 94);
         break;
      // Results tally. One more line appears every 11 frames as counter runs from 0 to 10; the
      // newest line counts up through countUp while older ones show exact values. The first line
      // to appear unlocks input.
      case 8:
         drawMenuBackground(0);
         titleId = 148;
         titleOffsetY = -15;
         if(subState >= 0) {
            drawText(strings[54], 5, 52, 320, 256, false, 0);
            drawText(new StringBuffer().append(subState > 0?killPercent:countUp(killPercent, counter, 10)).append("%").toString(), 0, 52, 315, 768, false, 1);
         }

         if(subState >= 1) {
            drawText(strings[55], 5, 67, 320, 256, false, 0);
            // Maximum power (powerLevel 260) counts as 1 times score table entry 5.
            drawText(new StringBuffer().append(GameObject.powerLevel == 260?1:0).append(" * ").append(formatNumber(GameData.scoreTable[difficulty * 7 + 5])).toString(), 0, 67, 315, 768, false, 1);
         }

         if(subState >= 2) {
            drawText(strings[56], 5, 82, 320, 256, false, 0);
            drawText(new StringBuffer().append(subState > 2?livesLeft:countUp(livesLeft, counter, 5)).append(" * ").append(formatNumber(GameData.scoreTable[difficulty * 7 + 4])).toString(), 0, 82, 315, 768, false, 1);
         }

         if(subState >= 3) {
            drawText(strings[57], 5, 97, 320, 256, false, 0);
            drawText(new StringBuffer().append(subState > 3?airKills:countUp(airKills, counter, 10)).append(" * ").append(formatNumber(GameData.scoreTable[difficulty * 7 + 3])).toString(), 0, 97, 315, 768, false, 1);
         }

         if(subState >= 4) {
            drawText(strings[58], 5, 112, 320, 256, false, 0);
            drawText(new StringBuffer().append(subState > 4?groundKills:countUp(groundKills, counter, 5)).append(" * ").append(formatNumber(GameData.scoreTable[difficulty * 7 + 2])).toString(), 0, 112, 315, 768, false, 1);
         }

         if(subState >= 5) {
            drawText(strings[60], 5, 127, 320, 256, false, 0);
            drawText(formatNumber(subState > 5?bonusScore:countUp(bonusScore, counter, 10)), 0, 127, 315, 768, false, 1);
         }

         if(subState >= 6) {
            drawText(strings[59], 5, 160, 320, 256, false, 0);
            drawAnim(37, medalFrame, frameCount, 155, 160);
         }

         if(subState >= 7) {
            drawText(strings[61], 25, 180, 320, 256, false, 0);
            drawText(formatNumber(subState > 7?totalScore:countUp(totalScore, counter, 10)), 0, 180, 295, 768, false, 1);
         }

         // counter is compared before it is incremented, so it takes the values 0 to 10, eleven
         // frames per line.
         if(counter++ == 10) {
            counter = 0;
            ++subState;
            inputLocked = false;
         }

         if(subState > 7) {
            slowMode = true;
         }

         // Once all lines are shown, confirming records the level as complete. If every level is
         // done the ending screen follows; otherwise the next unplayed level is chosen and the
         // mission map follows.
         if(isPressed(526352) && subState > 7) {
            requestSound(0);
            subState = 0;
            counter = 0;
            if(completeLevel()) {
               levelIndex = 0;
               clearKeys();
               state = 18;
               subState = 0;
            } else {
               state = 16;
               int found = 0;
               // missionIndex just advances, while levelIndex searches ahead on its own.
               missionIndex = (missionIndex + 1) % 9;
               // Each pass steps to the next level. A locked level sets -1, so the next pass
               // restarts at level 0; an unlocked level not yet complete ends the search. Example:
               // from level 2, an unlocked and incomplete level 3 ends the search at 3.
               while(found == 0) {
                  levelIndex = (levelIndex + 1) % 9;
                  int index = levelSaveIndex[levelIndex];
                  int bit = levelSaveBit[levelIndex];
                  if((progress[index] & 0x20) == 0) {
                     levelIndex = -1;
                     continue;
                  }

                  if((progress[index] & 1 << bit) == 0) {
                     found = 1;
                  }
               }

               subState = 6;
            }

            syncSave(true);
            collectGarbage();
            keysPressed = 0;
            keysHeld = 0;
            keysPressedPending = 0;
            keysReleasedPending = 0;
         } else if(isPressed(526352) && subState <= 7) {
            // Confirming early jumps straight to the full tally.
            subState = 8;
            keysPressed = 0;
            keysPressedPending = 0;
         }

         drawSoftKeys(true, 255, 94);
         break;
      case 10:
         // Dialog. The game frame and bars are drawn behind the boxes when needed, and
         // updateDialog runs the conversation. While closing, loadDialogAssets runs once per frame
         // until counter passes 4.
         if(redraw || dialogTimer == 0) {
            drawGame(false);
            drawMenuBackground(1);
            redraw = false;
         }

         if(dialogActive && !dialogClosing) {
            updateDialog();
         }

         if(dialogClosing) {
            if(counter > 4) {
               state = 5;
               counter = 0;
               dialogClosing = false;
               dialogActive = false;
               hudDirty = true;
               keysPressed = 0;
               break;
            }

            if(dialogLoadsAssets && !dialogActive) {
               fillBox(0, -1, 0, 164, 320, 20);
               drawText(strings[86], 0, 168, 320, 512, false, 0);
            }

            loadDialogAssets();
            break;
         }

         // Key code 7 ends the whole dialog at once.
         if(isPressed(262144)) {
            dialogClosing = true;
            redraw = true;
            dialogActive = false;
            textStart = 0;
            textEnd = 0;
            textFinished = false;
         }
         break;
      case 12:
         {
            // Info page of four strings. In game it sits in a framed area over the frozen frame;
            // from the menu it uses the full background with a title.
            int row1;
            int row2;
            int row3;
            int row4;
            int left;
            if(inGameMenu) {
               if(redraw) {
                  redraw = false;
                  drawGame(false);
                  drawBackground(0);
               }

               drawMenuBackground(1);
               titleId = -1;
               row1 = 58;
               row2 = 83;
               row3 = 108;
               row4 = 133;
               left = 5;
               fillBox(0, 16777215, 0, 48, 320, 106);
            } else {
               drawMenuBackground(0);
               // 655360 is 10 << 16, which the title code turns into strings[213].
               titleId = 655360;
               row1 = 90;
               row2 = 115;
               row3 = 140;
               row4 = 165;
               left = 0;
            }

            drawAnim(37, 5, 0L, 160, 94);
            drawText(strings[188], left, row1, 320 - left, 512, false, 0);
            drawText(strings[189], left, row2, 320 - left, 512, false, 0);
            drawText(strings[190], left, row3, 320 - left, 512, false, 0);
            drawText(strings[191], left, row4, 320 - left, 512, false, 0);
            if(isPressed(262144)) {
               state = 3;
               if(inGameMenu) {
                  openMenu(15, 0);
                  redraw = true;
               } else {
                  openMenu(3, 0);
                  redraw = false;
               }
            }

            drawSoftKeys(true, 93, 255);
            break;
         }
      case 13:
         drawMenuBackground(0);
         titleId = 917504;
         // Entering resets the scroll once. The credits return to the menu by themselves only when
         // creditsReturnToMenu is set.
         if(subState == 0) {
            subState = 1;
            resetCredits();
         }

         if(subState == 1) {
            drawCredits();
         }

         if(isPressed(262144)) {
            state = 3;
            openMenu(3, 0);
         }

         drawSoftKeys(true, 93, 255);
         break;
      case 14:
         drawMenuBackground(0);
         titleId = 851968;
         setClip(graphics, 0, 44, 320, 196);
         // Rows slide in: the menu sets subState to -106, and adding 15 per frame reaches 44 after
         // ten frames, or at once on any key. Rows above y 31 are not drawn.
         if(subState < 44) {
            subState += 15;
         }

         for(int i = 0; i < 10; ++i) {
            if(subState + i * 13 >= 31) {
               drawText(new StringBuffer().append(strings[67]).append(" ").append(i + 1).toString(), 4, subState + i * 13, 320, 256, false, 0);
               // Byte 0 of an entry marks it used; the name and the score follow at offsets 2 and
               // 8.
               if(highScores[i * 12] != 0) {
                  drawText(readName(highScores, i * 12 + 2), 58, subState + i * 13, 320, 256, false, 0);
                  drawText(formatNumber(readInt(highScores, i * 12 + 2 + 6)), 0, subState + i * 13, 316, 768, false, 1);
               } else {
                  drawText("--", 58, subState + i * 13, 320, 256, false, 0);
                  drawText("--", 0, subState + i * 13, 316, 768, false, 1);
               }
            }
         }

         if(keysPressed != 0) {
            subState = 44;
         }

         if(isPressed(262144)) {
            state = 3;
            openMenu(3, 0);
            subState = 0;
         }

         drawSoftKeys(true, 93, 255);
         break;
      case 15:
         // Turns this frame's presses into the key codes ExtraScreen expects. A true result
         // returns to the main menu through a reload.
         portalKey = 0;
         if(isPressed(1028)) {
            portalKey = 23;
         } else if(isPressed(257)) {
            portalKey = 21;
         } else if(isPressed(16386)) {
            portalKey = 32;
         } else if(isPressed(4104)) {
            portalKey = 24;
         } else if(isPressed(526352)) {
            portalKey = 25;
         } else if(isPressed(262144)) {
            portalKey = 26;
         }

         if(ExtraScreen.handleKey(portalKey)) {
            state = 3;
            startReload(true);
         }

         portalKey = 0;
         ExtraScreen.paint(graphics);
         break;
      case 16:
         drawMenuBackground(0);
         // New game flow: 0 confirms overwriting progress, 1 picks difficulty, 7 loads plane
         // previews, 3 is plane select, 4 offers the tutorial, 5 runs it, and 6 is the mission
         // map.
         if(subState == 0) {
            titleId = 150;
            drawText(strings[43], 0, 90, 320, 512, false, 1);
            drawSoftKeys(true, 93, 94);
            if(isPressed(524288)) {
               resetProgress();
               syncSave(true);
               difficulty = 1;
               // Quick start skips choosing a difficulty and keeps difficulty 1.
               if(quickStart) {
                  subState = 7;
                  progress[9] = (byte)difficulty;
                  counter = 0;
               } else {
                  subState = 1;
                  prepareDifficultyBackground();
               }
            }

            if(isPressed(262144)) {
               state = 3;
               openMenu(3, 0);
            }
            break;
         }

         if(subState == 1) {
            titleId = 151;
            // The fourth difficulty is offered only when save byte 179 is 1.
            int count = saveData[179] == 1?4:3;
            // Centres count rows, 30 pixels apart, in the 135-pixel band below y 40. With three
            // rows and lineHeight 11: 40 + (135 - 33 - 38) / 2 = 72.
            int rowY = 40 + (135 - count * lineHeight - (count - 1) * (30 - lineHeight)) / 2;
            for(int i = 0; i < count; ++i) {
               if(difficulty == i) {
                  drawAnim(37, 3, 0L, 160, rowY);
                  drawAnim(37, 1, frameCount, 160, rowY);
                  drawAnim(37, 0, frameCount, 160, highlightY);
                  if(highlightY != rowY) {
                     // The highlight bar moves half the remaining distance each frame.
                     highlightY += (rowY - highlightY) / 2;
                  }
               }

               if(difficulty == i) {
                  drawText(strings[135 + i], 0, rowY, 320, 512, false, frameCount % 10L < 5L?1:0);
               } else {
                  drawText(strings[135 + i], 0, rowY, 320, 512, false, 0);
               }

               if(saveData[178] == 1 && saveData[179] == 1 && i == 3) {
                  drawAnim(37, 16, frameCount, 260, rowY + 1);
               }

               rowY += 30;
            }

            drawText(new StringBuffer().append(strings[50]).append("  ").append(GameData.continueTable[difficulty] == -1?strings[52]:new StringBuffer().append(GameData.continueTable[difficulty]).toString()).toString(), 0, 160, 320, 512, false, 1);
            if(menuInputEnabled) {
               if(isPressed(526352)) {
                  requestSound(0);
                  // resetProgress sets difficulty back to 1, so the choice is kept aside and
                  // restored.
                  int chosen = difficulty;
                  resetProgress();
                  difficulty = chosen;
                  subState = 7;
                  progress[9] = (byte)difficulty;
                  counter = 0;
                  if(difficulty == 3) {
                     saveData[178] = 0;
                  }

                  GameObject.specialCount = 0;
                  levelIndex = 0;
                  lives = 2;
                  planeIndex = 0;
                  for(int i = 0; i < 6; ++i) {
                     progress[14 + i] = (byte)nameChars[i];
                  }

                  syncSave(true);
               } else if(isPressed(262144)) {
                  state = 3;
                  openMenu(3, 0);
               } else if(isPressed(257)) {
                  // Adding count before the modulo keeps the index non-negative when moving up
                  // from 0.
                  difficulty = (difficulty + count - 1) % count;
               } else if(isPressed(16386)) {
                  difficulty = (difficulty + 1) % count;
               }
            }

            drawSoftKeys(true, 93, 94);
            break;
         }

         if(subState == 7) {
            fillBox(0, -1, 0, 0, 320, 240);
            drawLoadingBar(counter, 5);
            if(counter != 0) {
               // Steps 1 to 4 each build one preview plane, parked at x 139 and y 287 pixels
               // (35584 and 73472 in 8.8) below the plane window so it can rise in. Step 5 opens
               // plane select.
               if(counter >= 1 && counter <= 4) {
                  previewPlanes[counter - 1] = new GameObject();
                  previewPlanes[counter - 1].type = planeSprites[counter - 1];
                  previewPlanes[counter - 1].screenX = 35584;
                  previewPlanes[counter - 1].screenY = 73472;
                  sprites[planeSprites[counter - 1]] = new Sprite(planeSprites[counter - 1]);
                  if(planeSprites[counter - 1] == 41) {
                     sprites[planeSprites[counter - 1]].load(1, 0, -1, -1, false);
                     sprites[planeSprites[counter - 1]].load(0, 0, -2, 1, true);
                  } else {
                     sprites[planeSprites[counter - 1]].load(0, 0, -1, -1, true);
                  }

                  previewPlanes[counter - 1].setAction(7);
               } else if(counter == 5) {
                  planeIndex = 0;
                  preparePlaneBackground();
                  subState = 3;
                  counter = -1;
                  descScrollX = 320;
               }
            }

            ++counter;
            collectGarbage();
            break;
         }

         if(subState == 3) {
            drawPlaneSelect();
            if(menuInputEnabled) {
               if(isPressed(526352)) {
                  requestSound(0);
                  // Only the chosen plane's sprite is kept for the level.
                  for(int i = 0; i < planeSprites.length; ++i) {
                     previewPlanes[i] = null;
                     if(i != planeIndex) {
                        freeSprite(planeSprites[i]);
                     }
                  }

                  GameObject.specialCount = 0;
                  levelIndex = 0;
                  continues = GameData.continueTable[difficulty];
                  lives = 2;
                  // Quick start goes straight to loading level 0. A flow begun from the mission
                  // entry ends at the map; otherwise the tutorial is offered first.
                  if(quickStart) {
                     quickStart = false;
                     levelIndex = 0;
                     state = 4;
                     redraw = true;
                     subState = 0;
                  } else if(jumpToMissionSelect) {
                     subState = 6;
                  } else {
                     subState = 4;
                  }

                  for(int i = 0; i < 6; ++i) {
                     progress[14 + i] = (byte)nameChars[i];
                  }

                  syncSave(true);
               } else if(isPressed(262144)) {
                  for(int i = 0; i < planeSprites.length; ++i) {
                     previewPlanes[i] = null;
                     freeSprite(planeSprites[i]);
                  }

                  if(quickStart) {
                     state = 3;
                     openMenu(3, 0);
                     quickStart = false;
                  } else {
                     subState = 1;
                     prepareDifficultyBackground();
                  }
               } else if(isPressed(4104)) {
                  // With the fourth plane locked, moving right from the third plane wraps to the
                  // first, and moving left from the first lands on the third: 0 becomes 4, then 3
                  // % 4 = 3, then 2.
                  planeIndex = (planeIndex + 1) % planeSprites.length;
                  descScrollX = 320;
                  if(fourthPlaneLocked && planeIndex == 3) {
                     planeIndex = 0;
                  }
               } else if(isPressed(1028)) {
                  if(planeIndex == 0) {
                     planeIndex = planeSprites.length;
                  }

                  planeIndex = (planeIndex - 1) % planeSprites.length;
                  descScrollX = 320;
                  if(fourthPlaneLocked && planeIndex == 3) {
                     planeIndex = 2;
                  }
               }
            }

            drawSoftKeys(true, 93, 94);
            break;
         }

         if(subState == 4) {
            titleId = -1;
            drawText(new StringBuffer().append(strings[38]).append(strings[40]).toString(), 0, 90, 320, 512, false, 1);
            if(isPressed(262144)) {
               subState = 6;
               freeSprite(planeSprites[planeIndex]);
            } else if(isPressed(524288)) {
               requestSound(0);
               subState = 5;
               tutorialStep = 0;
            }

            drawSoftKeys(true, 95, 94);
            break;
         }

         if(subState == 5) {
            titleId = -1;
            fillBox(1841935, -1, 80, 40, 160, 116);
            drawAnim(37, 31, frameCount, 160, 110);
            setClip(graphics, 0, 0, 320, 240);
            // tutorialTimer starts counting once updateTutorial sees the required input. A step
            // then completes 30 frames later or on key code 6, and key code 7 leaves the tutorial.
            updateTutorial();
            if(isPressed(262144)) {
               subState = 6;
               freeSprite(planeSprites[planeIndex]);
               player = null;
               tutorialTarget = null;
               tutorialTimer = 0;
            } else if(isPressed(524288) || tutorialTimer > 30) {
               requestSound(0);
               if(tutorialStep == 4) {
                  subState = 6;
                  tutorialStep = 0;
                  freeSprite(planeSprites[planeIndex]);
                  player = null;
                  tutorialTarget = null;
                  keysPressed = 0;
               } else {
                  ++tutorialStep;
               }

               tutorialTimer = 0;
            }

            if(tutorialTimer > 0) {
               ++tutorialTimer;
            }

            drawSoftKeys(true, 100, 101);
            break;
         }

         if(subState == 6) {
            int unlocked = 0;
            // Level 0 weighs 0, so unlocked counts the unlocked levels 1 to 8 and serves as the
            // highest mission index reachable.
            int[] weights = {0, 1, 1, 1, 1, 1, 1, 1, 1};
            for(int i = 0; i < 9; ++i) {
               if((progress[i] & 0x20) != 0) {
                  unlocked += weights[i];
               }
            }

            drawMissionMap(unlocked);
            if(isPressed(262144)) {
               state = 3;
               openMenu(3, 0);
            } else if(isPressed(526352)) {
               requestSound(0);
               state = 4;
               redraw = true;
               subState = 0;
               levelIndex = missionLevels[missionIndex];
            } else if(isPressed(1028)) {
               int changed = 0;
               // Moving left from 0 wraps to the last unlocked mission, and moving right from it
               // wraps to 0. The briefing scroll restarts only when missionIndex was not already
               // the last unlocked one.
               if(missionIndex != unlocked) {
                  changed = 1;
               }

               if(missionIndex == 0) {
                  missionIndex = unlocked;
               } else {
                  --missionIndex;
               }

               if(changed != 0) {
                  resetBriefingScroll();
               }
            } else if(isPressed(4104)) {
               int changed = 0;
               if(missionIndex != unlocked) {
                  changed = 1;
               }

               if(missionIndex == unlocked) {
                  missionIndex = 0;
               } else {
                  ++missionIndex;
               }

               if(changed != 0) {
                  resetBriefingScroll();
               }
            }

            // Leaving the map drops the cached map image so it is redrawn next time.
            if(currentState != state) {
               mapReady = false;
            }

            drawSoftKeys(true, 93, 94);
         }
         break;
      case 17:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 320, 240);
         // Only the first frame allocates the tile ring buffer and the logo. Frames at subState
         // -1, 0 and 1 then load the splash sprite and strings, then the font sprite, then switch
         // to the splash state.
         if(logoImage == null) {
            try {
               mapBuffer = Image.createImage(336, 256);
               bufferGraphics = mapBuffer.getGraphics();
               logoImage = Image.createImage("/gameloft.png");
               splashStep = 0;
               splashTime = System.currentTimeMillis();
            } catch (Exception ex) {
            }
         }

         drawImage(logoImage, (320 - logoImage.getWidth()) / 2, (240 - logoImage.getHeight()) / 2);
         if(subState != -2) {
            if(subState == -1) {
               sprites[57] = new Sprite(57);
               sprites[57].load(0, 0, -1, -1, true);
               loadStrings();
               try {
                  introText1 = strings[226];
                  introText2 = strings[225];
               } catch (Exception ex) {
               }
            } else if(subState == 0) {
               sprites[20] = new Sprite(20);
               sprites[20].load(1, 0, -1, -1, false);
            } else if(subState == 1) {
               state = 1;
            }
         }

         ++subState;
         collectGarbage();
         break;
      case 18:
         {
            // Ending. It shows the total of best scores and offers ExtraScreen when available.
            // Declining it, or having no ExtraScreen, resets progress except the plane and plays
            // the credits, which then return to the menu.
            drawMenuBackground(0);
            int total = 0;
            for(int i = 0; i < 9; ++i) {
               total += readInt(progress, 20 + i * 4);
            }

            fillBox(0, -1, 0, 0, 320, 240);
            if(showAltEnding) {
               drawText(strings[106], 0, 30, 320, 512, false, 1);
            } else {
               drawText(strings[104], 0, 10, 320, 512, false, 1);
               if(ExtraScreen.isAvailable()) {
                  drawText(strings[73], 0, 90, 320, 512, false, 1);
               }
            }

            drawText(new StringBuffer().append(strings[68]).append("^|1").append(total).toString(), 0, 50, 320, 512, false, 0);
            if(ExtraScreen.isAvailable()) {
               drawSoftKeys(true, 95, 94);
            } else {
               drawSoftKeys(true, 255, 94);
            }

            collectGarbage();
            if(isPressed(524288) && ExtraScreen.isAvailable()) {
               ExtraScreen.open(strings[86], 0);
               state = 15;
               saveData[177] = 0;
               syncSave(true);
            }

            if(isPressed(262144) && ExtraScreen.isAvailable() || isPressed(524288) && !ExtraScreen.isAvailable()) {
               subState = 1;
               int chosenPlane = planeIndex;
               resetProgress();
               planeIndex = chosenPlane;
               unlockTimer = 0;
               showAltEnding = false;
               state = 13;
               subState = 0;
               creditsReturnToMenu = true;
            }
            break;
         }
      case 19:
         // After a level, reloads menu sprites, sound and credits over three frames. On the fourth
         // it restores the state recorded by startReload and opens the main menu if that was
         // requested.
         fillBox(0, -1, 0, 0, 320, 240);
         drawLoadingBar(subState, 4);
         if(subState == 1) {
            sprites[36] = new Sprite(36);
            sprites[36].load(1, 0, -1, -1, true);
         } else if(subState == 2) {
            sprites[37] = new Sprite(37);
            sprites[37].load(0, 0, -1, -1, true);
         } else if(subState == 3) {
            sprites[53] = new Sprite(53);
            sprites[53].load(0, 0, -1, -1, true);
            loadSound(-2);
            buildCredits();
         }

         if(subState == 4) {
            state = returnState;
            subState = returnSubState;
            if(returnToMenu) {
               playMenuMusic = true;
               openMenu(3, 0);
            }
            break;
         }

         ++subState;
         break;
      default:
         break;
      }

      // Title ids of 65536 or more carry an offset in the high 16 bits: 851968 is 13 << 16 and
      // draws strings[216]. Smaller ids index strings directly.
      if(titleId != -1) {
         setClip(graphics, 0, 0, 320, 240);
         if(titleId == 851968 || titleId == 917504) {
            drawText(titleId >= 65536?strings[(titleId >> 16) + 203]:strings[titleId], 0, 35 + titleOffsetY, 320, 512, false, 1);
            return;
         }

         drawText(titleId >= 65536?strings[(titleId >> 16) + 203]:strings[titleId], 0, 35 + titleOffsetY, 320, 512, false, 1);
      }
   }

   /**
    * Marks the HUD for redraw and resets the clip. A nonzero barY also paints a 56-pixel black
    * band there, except while a dialog is partly shown with no redraw pending.
    */
   public static void drawBackground(int barY) {
      if(barY != 0 && dialogTimer != 0 && !redraw) {
         return;
      }

      hudDirty = true;
      setClip(graphics, 0, 0, 320, 240);
      if(barY == 0) {
         return;
      }

      fillBox(0, -1, 0, barY, 320, 56);
   }

   /**
    * Draws the play field: the map from the ring buffer with flash and shake effects, objects
    * layer by layer clipped to the 228-pixel field, border animations, the HUD strip and the
    * letterbox bars. With live false, as used behind menus, the shake timer does not advance and
    * no flash is painted.
    */
   private static void drawGame(boolean live) {
      Graphics g = graphics;
      if(tileFlashing) {
         // Alternates the second tileset between its two images each frame, forcing a full map
         // redraw, until tileFlashCount reaches 0.
         tilesetB = (tileFlashCount & 1) == 0?tileImageB:tileImageA;
         redrawMap = true;
         --tileFlashCount;
         if(tileFlashCount == 0) {
            tileFlashing = false;
            tilesetB = tileImageB;
         }
      }

      // The order of the tests matters: flashTimer counts down only while no shake runs, and white
      // is painted on its even values.
      if(shakeTimer < 0 && flashTimer >= 0 && flashTimer-- % 2 == 0 && live) {
         fillBox(16777215, -1, 0, 0, 320, 228);
      } else {
         int y = cameraY >> 8;
         if(shakeTimer >= 0 && live) {
            y += shakeTimer % 2 == 0?-3:3;
            --shakeTimer;
         }

         scrollMap(cameraX >> 8, y);
      }

      setClip(g, 0, 0, 320, 228);
      for(int layer = 0; layer < layers.length; ++layer) {
         for(int i = 0; i < layerCounts[layer]; ++i) {
            objects[layers[layer][i]].draw(g, live);
         }
      }

      if(GameObject.bordersVisible) {
         setClip(graphics, 0, 0, 320, 240);
         drawAnim(25, 3, frameCount, 62, 0);
         drawAnim(25, 4, frameCount, 62, 228);
         drawAnim(25, 3, frameCount, 195, 0);
         drawAnim(25, 4, frameCount, 195, 228);
      }

      drawHud();
      if(lives < 0) {
         drawMenuBackground(1);
      }

      if(letterbox > 0) {
         int barHeight = letterbox * 4;
         int shake = 0;
         if(shakeTimer >= 0 && live) {
            shake = shakeTimer % 2 == 0?2:-2;
         }

         fillBox(0, -1, 0, 0, 320, barHeight - shake);
         // The bottom bar starts barHeight above the screen bottom; its height reaches past the
         // screen and is clipped.
         fillBox(0, -1, 0, 240 - barHeight - shake, 320, 228);
         if(letterbox == 5 && !player.removed && live) {
            drawSoftKeys(true, 100, 255);
         }
      }
   }

   /**
    * Draws a frame of an animation, with the frame number wrapped modulo the animation's frame
    * count. Does nothing if the sprite is not loaded.
    */
   private static void drawAnim(int sprite, int anim, long frame, int x, int y) {
      if(sprites[sprite] != null) {
         sprites[sprite].drawAnimFrame(graphics, anim, (int)(frame % sprites[sprite].getFrameCount(anim)), x, y, 0, 0, 0);
      }
   }

   /**
    * Draws an animation into the tile ring buffer at view position x,y so it stays with the map.
    * The view may straddle the buffer's wrap edges, so the same draw is repeated four times, each
    * clipped to one part and shifted by the wrap, using the split that scrollMap uses for
    * blitting.
    */
   public static void drawAnimOnMap(int sprite, int anim, long frame, int x, int y) {
      int camX = cameraX >> 8;
      int camY = cameraY >> 8;
      int left = (camX + mapOffsetX) % 336;
      int top;
      if((top = (camY + mapOffsetY) % 256) < 0) {
         top += 256;
      }

      if(left < 0) {
         left += 336;
      }

      int right = (camX + 320 + mapOffsetX) % 336;
      int bottom;
      if((bottom = (camY + 228 + mapOffsetY) % 256) < 0) {
         bottom += 256;
      }

      if(right < 0) {
         right += 336;
      }

      Graphics saved = graphics;
      graphics = bufferGraphics;
      setClip(bufferGraphics, left, top, 320 - right, 228 - bottom);
      drawAnim(sprite, anim, frame, left + x, top + y);
      setClip(bufferGraphics, left, 0, 320 - right, bottom);
      drawAnim(sprite, anim, frame, left + x, y - (228 - bottom));
      setClip(bufferGraphics, 0, top, right, 228 - bottom);
      drawAnim(sprite, anim, frame, x - (320 - right), top + y);
      setClip(bufferGraphics, 0, 0, right, bottom);
      drawAnim(sprite, anim, frame, x - (320 - right), y - (228 - bottom));
      graphics = saved;
   }

   private static void drawPlaneSelect() {
      setClip(graphics, 0, 0, 320, 240);
      drawAnim(37, 9, frameCount, 160, 105);
      drawAnim(37, 30, frameCount, 160, 147);
      for(int i = 0; i < planeSprites.length; ++i) {
         byte sprite = planeSprites[i];
         int x = 110 + 32 * i;
         if(fourthPlaneLocked && i == planeSprites.length - 1) {
            drawAnim(37, 29, frameCount, x, 134);
         } else {
            drawAnim(sprite, 7, frameCount, x, 134);
         }

         if(i == planeIndex) {
            drawAnim(37, 23, frameCount, x, 134);
         }
      }

      setClip(graphics, 112, 35, 54, 110);
      for(int i = 0; i < planeSprites.length; ++i) {
         if(i == planeIndex) {
            // Planes move up 30 pixels per frame (7680 in 8.8). The selected one rises from 287
            // until it lies between 77 and 107: 287, 257, ..., 107, 77. The others keep rising
            // until they pass the top, then park at 287; from 77 that is 47, 17, -13, then 287.
            if(previewPlanes[i].screenY >= 27392 || previewPlanes[i].screenY < 19712) {
               previewPlanes[i].screenY -= 7680;
            }
         } else if(previewPlanes[i].screenY != 73472) {
            previewPlanes[i].screenY -= 7680;
         }

         if(previewPlanes[i].screenY < 0) {
            previewPlanes[i].screenY = 73472;
         }

         previewPlanes[i].draw(graphics, true);
      }

      // The plane's extra animation shows once its y has risen to 107 pixels or less.
      if(previewPlanes[planeIndex].screenY <= 27392) {
         drawAnim(9, planeAnims[planeIndex], frameCount, previewPlanes[planeIndex].screenX >> 8, previewPlanes[planeIndex].screenY >> 8);
      }

      setClip(graphics, 0, 0, 320, 240);
      drawText(strings[planeNameIds[planeIndex]], 182, 73, 320, 256, false, 1);
      int x = 182;
      for(int level = 1; level <= 3; ++level) {
         int module = 97;
         if(planeStats[planeIndex * 2] < level) {
            module = 96;
         }

         sprites[20].drawFrame(graphics, module, x, 99, 0, 0, 0);
         int secondModule = 97;
         if(planeStats[planeIndex * 2 + 1] < level) {
            secondModule = 96;
         }

         sprites[20].drawFrame(graphics, secondModule, x, 122, 0, 0, 0);
         x += 10;
      }

      // The low 16 bits of the result are x plus the text width. When that reaches 0 the
      // description has scrolled off the left and restarts at 320.
      int result = drawText(strings[planeDescIds[planeIndex]], descScrollX, 184, 65535, 4, false, 1);
      descScrollX -= 2;
      if((short)result <= 0) {
         descScrollX = 320;
      }

      setClip(graphics, 0, 0, 320, 240);
   }

   /**
    * Renders the static mission map into the ring buffer: backdrop parts from sprite 53 and one
    * marker per mission, with animation 6 for missions up to the highest unlocked one and 7 beyond
    * it.
    */
   private static void prepareMap() {
      setClip(bufferGraphics, 0, 0, 320, 240);
      sprites[36].palette = 1;
      sprites[36].drawFrame(bufferGraphics, 0, 160, 120, 0, 0, 0);
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, 320, 240);
      Graphics saved = graphics;
      graphics = bufferGraphics;
      drawAnim(53, 0, 0L, 160, 0);
      drawAnim(53, 1, 0L, 160, 175);
      int unlocked = 0;
      int[] weights = {0, 1, 1, 1, 1, 1, 1, 1, 1};
      for(int i = 0; i < 9; ++i) {
         if((progress[i] & 0x20) != 0) {
            unlocked += weights[i];
         }
      }

      for(int i = 0; i < 9; ++i) {
         int anim;
         if(unlocked >= i) {
            anim = 6;
         } else {
            anim = 7;
         }

         drawAnim(53, anim, 0L, mapPoints[i * 2], mapPoints[i * 2 + 1]);
      }

      graphics = saved;
   }

   /**
    * Caches the map image on first use. Each frame it then eases the crosshair toward the selected
    * mission and scrolls that mission's briefing inside a 29-pixel window.
    */
   private static void drawMissionMap(int unlocked) {
      if(!mapReady) {
         prepareMap();
         mapReady = true;
         resetBriefingScroll();
      }

      graphics.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      int targetX = mapPoints[missionIndex * 2];
      int targetY = mapPoints[missionIndex * 2 + 1];
      if(mapCursorX != targetX) {
         int delta;
         // Moves half the distance per frame and snaps when within 1: from 40 to 140 gives 90,
         // 115, 127, 133, 136, 138, 139, 140.
         if((delta = targetX - mapCursorX) >= -1 && delta <= 1) {
            mapCursorX = targetX;
         } else {
            mapCursorX += (targetX - mapCursorX) / 2;
         }
      }

      if(mapCursorY != targetY) {
         int delta;
         if((delta = targetY - mapCursorY) >= -1 && delta <= 1) {
            mapCursorY = targetY;
         } else {
            mapCursorY += (targetY - mapCursorY) / 2;
         }
      }

      graphics.setColor(16763904);
      drawLine(mapCursorX, 9, mapCursorX, 153);
      drawLine(16, mapCursorY, 159, mapCursorY);
      drawAnim(53, 5, 0L, mapCursorX, mapCursorY);
      drawAnim(53, 2, frameCount, mapCursorX, mapCursorY);
      if(unlockTimer > 0) {
         --unlockTimer;
      }

      if(unlocked != 0) {
         drawArrows(93, 217, 14);
      }

      drawText(strings[108 + missionIndex * 3], 0, 13, 320, 512, false, 1);
      drawText(strings[108 + missionIndex * 3 + 1], 0, 38, 320, 512, false, 1);
      setClip(graphics, 0, 161, 320, 29);
      // The high 16 bits of the result are the y after the last line. Once that is above the
      // window top at 161, the briefing restarts from 193.
      int endY = drawText(strings[108 + missionIndex * 3 + 2], 75, briefingScrollY, 170, 512, false, 1) >> 16 & 0xffff;
      --briefingScrollY;
      if(endY < 161) {
         resetBriefingScroll();
      }

      setClip(graphics, 0, 0, 320, 240);
   }

   private static void resetBriefingScroll() {
      briefingScrollY = 193;
   }

   /**
    * Runs the tutorial scene in a clipped window. Step 0 creates the player and a second object;
    * steps 1 to 4 each wait for one kind of input and signal it by starting tutorialTimer, which
    * the caller runs up to 30. followPlayer keeps the second object on the player while its
    * animation plays.
    */
   private static void updateTutorial() {
      int textId = 193;
      int followPlayer = 0;
      switch(tutorialStep) {
      case 0:
         player = new GameObject();
         player.type = planeSprites[planeIndex];
         player.setAction(0);
         player.screenX = 41216;
         player.screenY = 30720;
         tutorialTarget = new GameObject();
         tutorialTarget.type = 54;
         // -81920 and -58368 are -320 and -228 pixels, parking the object off screen.
         tutorialTarget.screenX = -81920;
         tutorialTarget.screenY = -58368;
         tutorialStep = 1;
         tutorialTimer = 0;
         break;
      case 1:
         textId = 193;
         tutorialTarget.type = 54;
         player.setAction(player.readInput(false));
         // 21775 combines the masks of key codes 1 to 4 and of KEY_NUM2, 4, 6 and 8.
         if(isPressed(21775)) {
            ++tutorialTimer;
         }
         break;
      case 2:
         textId = 194;
         player.setAction(player.readInput(false));
         if(tutorialTarget.type != 9) {
            tutorialTarget.type = 9;
            tutorialTarget.setAction(planeAnims[planeIndex]);
            tutorialTarget.animDone = true;
            player.fireTimer = 0;
         }

         // 2064 is key code 5 or KEY_NUM5. A new run of the animation starts only after the
         // previous one has finished.
         if(isPressed(2064) && tutorialTarget.animDone) {
            tutorialTarget.mode = -1;
            tutorialTarget.setAction(planeAnims[planeIndex]);
            ++tutorialTimer;
         }

         followPlayer = 1;
         if(tutorialTarget.animDone) {
            followPlayer = 0;
            tutorialTarget.screenX = -81920;
            tutorialTarget.screenY = -58368;
         }
         break;
      case 3:
         textId = 195;
         if(tutorialTarget.type != 28) {
            tutorialTarget.type = 28;
            tutorialTarget.setAction(29);
            tutorialTarget.animDone = true;
         }

         // 64 is the KEY_NUM0 mask.
         if(isPressed(64) && tutorialTarget.animDone) {
            tutorialTarget.mode = -1;
            tutorialTarget.setAction(17);
            tutorialTarget.screenX = 41216;
            tutorialTarget.screenY = 30720;
            ++tutorialTimer;
         }

         if(tutorialTarget.animDone) {
            tutorialTarget.screenX = -81920;
            tutorialTarget.screenY = -58368;
         }

         player.setAction(player.readInput(false));
         tutorialFired = false;
         break;
      case 4:
         textId = 196;
         if(tutorialTarget.type != 9) {
            tutorialTarget.type = 9;
            tutorialTarget.setAction(0);
            tutorialTarget.animDone = true;
         }

         // 65536 is the KEY_STAR mask; this step reacts to it only once.
         if(isPressed(65536) && !tutorialFired) {
            tutorialTarget.setAction(50);
            tutorialFired = true;
         }

         if(tutorialFired) {
            textId = 198;
            ++tutorialTimer;
         }

         followPlayer = 1;
         if(tutorialTarget.animDone) {
            followPlayer = 0;
            tutorialTarget.screenX = -81920;
            tutorialTarget.screenY = -58368;
         }

         player.setAction(player.readInput(true));
         break;
      default:
         break;
      }

      // keep the player inside the tutorial window
      if(player.screenX + player.bounds[2] + 24064 > 81920) {
         // In 8.8, x is kept so that the box edges lie between 94 and 226 pixels.
         player.screenX = 81920 - player.bounds[2] - 24064;
      } else if(player.screenX + player.bounds[0] - 24064 < 0) {
         player.screenX = 0 - player.bounds[0] + 24064;
      }

      // y is kept so the box stays between 40 and 156 pixels with margins of 6 and 12, matching
      // the clip of 40 to 156 below.
      if(player.screenY + player.bounds[3] + 1536 + 1536 > 39936) {
         player.screenY = 39936 - player.bounds[3] - 1536 - 1536;
      } else if(player.screenY + player.bounds[1] - 1536 < 10240) {
         player.screenY = 10240 - player.bounds[1] + 1536;
      }

      setClip(graphics, 0, 40, 320, 116);
      player.draw(graphics, true);
      if(followPlayer != 0) {
         tutorialTarget.screenX = player.screenX;
         tutorialTarget.screenY = player.screenY;
      }

      tutorialTarget.draw(graphics, true);
      setClip(graphics, 0, 0, 320, 240);
      drawText(strings[textId], 0, 165, 320, 512, false, 0);
      drawText(strings[192], 0, 40, 320, 512, false, 1);
   }

   /**
    * Builds creditLines: the title and version header, then strings 183 to 187, each wrapped to
    * 320 pixels by drawText's palette -2 mode, which collects lines separated by '^' in
    * wrappedText instead of drawing. The whole text is then split on '^'. A "|1" after a break
    * stays in its line and switches the palette when drawn.
    */
   private static void buildCredits() {
      String title = strings[182];
      String header = new StringBuffer().append(title).append("^|1").append(strings[181]).append(GloftHAWX.versionName).toString();
      String text = new StringBuffer().append(header).append("^").toString();
      for(int i = 0; i < 5; ++i) {
         drawText(strings[182 + i + 1], 0, 0, 320, 512, false, -2);
         text = new StringBuffer().append(text).append(wrappedText).append("^").toString();
      }

      wrappedText = null;
      // Holds up to 300 lines.
      creditLines = new String[300];
      creditCount = 0;
      String line = "";
      for(int i = 0; i < text.length(); ++i) {
         char ch;
         if((ch = text.charAt(i)) == '^') {
            creditLines[creditCount++] = line;
            line = "";
         } else {
            line = new StringBuffer().append(line).append(ch).toString();
         }
      }

      creditsHeight = lineHeight * creditCount;
   }

   private static void resetCredits() {
      creditsY = 195;
   }

   private static void freeCredits() {
      creditLines = null;
      collectGarbage();
   }

   /**
    * Scrolls the credits up one pixel per frame inside the band from 45 to 185, drawing only lines
    * that touch it. When the last line is 10 pixels above the band, the scroll restarts at 195,
    * after first returning to the main menu if the ending asked for that.
    */
   private static void drawCredits() {
      setClip(graphics, 0, 45, 320, 140);
      for(int i = 0; i < creditCount; ++i) {
         int y;
         if((y = creditsY + i * lineHeight) > 45 - lineHeight && y < 185) {
            drawText(creditLines[i], 0, y, 320, 512, false, -1);
         }
      }

      if(creditsY + creditsHeight + 10 < 45) {
         if(creditsReturnToMenu) {
            creditsReturnToMenu = false;
            state = 3;
            openMenu(3, 0);
         }

         creditsY = 195;
      } else {
         --creditsY;
      }

      setClip(graphics, 0, 0, 320, 240);
   }

   /**
    * Runs a two-speaker conversation of dialogCount strings starting at strings[dialogStart].
    * dialogTimer counts frames on a page, and the advance keys (0x80810: key codes 5 and 6 or
    * KEY_NUM5) force it to 30. At 30 the next four-line page shows; once a string is finished, the
    * speaker switches and keeps its last page on screen; after the last string the dialog closes.
    */
   private static void updateDialog() {
      if((keysPressed & 0x80810) != 0) {
         dialogTimer = 30;
      }

      if(dialogTimer >= 30) {
         dialogTimer = 0;
         if(textFinished) {
            if(dialogIndex == dialogCount - 1) {
               dialogClosing = true;
               redraw = true;
               dialogActive = false;
               textStart = 0;
               textEnd = 0;
               textFinished = false;
               return;
            }

            if(dialogLeftSpeaking) {
               leftKeepText = true;
               rightKeepText = false;
            } else {
               rightKeepText = true;
               leftKeepText = false;
            }

            // Saves the finished page so it stays shown beside the next speaker.
            lastDialogText = strings[dialogStart + dialogIndex].substring(textStart, textEnd);
            dialogLeftSpeaking = !dialogLeftSpeaking;
            textFinished = false;
            ++dialogIndex;
            textStart = 0;
            textEnd = 0;
         } else {
            textStart = textEnd;
         }
      }

      int boxY = 110;
      if(dialogCount == 1) {
         boxY = 40;
      }

      if(dialogLeftSpeaking || leftKeepText) {
         fillBox(0, 16777215, 0, boxY, 320, 56);
         if(portraitLeft != null) {
            graphics.drawImage(portraitLeft, leftPortraitX, boxY - 10, Graphics.TOP | Graphics.LEFT);
            if(leftPortraitX == 7) {
               if(!leftKeepText) {
                  drawText(strings[dialogStart + dialogIndex], 65, boxY + 5, 166, 256, true, 1);
               } else {
                  drawText(lastDialogText, 65, boxY + 5, 166, 256, false, 1);
               }
            }

            // Portraits slide 30 pixels per frame: the left one goes 320, 290, ..., 20 and clamps
            // at 7 on the eleventh frame. Sliding frames undo the timer increment below, and text
            // appears only once the portrait has arrived.
            if(leftPortraitX > 7) {
               leftPortraitX -= 30;
               if(leftPortraitX < 7) {
                  leftPortraitX = 7;
               }

               --dialogTimer;
            }
         }
      }

      if(!dialogLeftSpeaking || rightKeepText) {
         fillBox(0, 16777215, 0, 40, 320, 56);
         if(portraitRight != null) {
            graphics.drawImage(portraitRight, rightPortraitX, 30, Graphics.TOP | Graphics.LEFT);
            if(rightPortraitX == 259) {
               if(!rightKeepText) {
                  drawText(strings[dialogStart + dialogIndex], 4, 45, 108, 256, true, 1);
               } else {
                  drawText(lastDialogText, 4, 45, 108, 256, false, 1);
               }
            }

            if(rightPortraitX < 259) {
               rightPortraitX += 30;
               if(rightPortraitX > 259) {
                  rightPortraitX = 259;
               }

               --dialogTimer;
            }
         }
      }

      ++dialogTimer;
      setClip(graphics, 0, 0, 320, 240);
      drawText(strings[44], -1, 229, 320, 768, false, 1);
      drawText(strings[206], 0, 229, 320, 256, false, 1);
   }

   /**
    * Bar width is 320 * done / total, so 3 done of 11 fills 87 pixels.
    */
   private static void drawLoadingBar(int done, int total) {
      drawText(strings[86], 0, 162, 320, 512, false, 1);
      fillBox(16777215, -1, 0, 179, 320, 4);
      fillBox(65503, -1, 0, 179, 320 * done / total, 4);
   }

   /**
    * Draws the bottom 12 pixels of HUD. The lives strip is repainted only when lives changed, an
    * icon animation runs or hudDirty is set; the power and energy gauges are drawn on every call.
    */
   private static void drawHud() {
      setClip(graphics, 0, 0, 320, 240);
      drawAnim(14, 8, 0L, 3, 238);
      if(shownLives != lives || lifeAnimating || hudDirty) {
         hudDirty = true;
         setClip(graphics, 0, 228, 320, 12);
         graphics.setColor(0);
         graphics.fillRect(0, 228, 320, 12);
         drawAnim(14, 1, 0L, 160, 239);
         // One icon per life up to six, at 88 + 10 * i with a 102-pixel gap after the third.
         for(int i = 0; i <= (lives <= 5?lives:5); ++i) {
            drawAnim(14, 3, 0L, 88 + i * 10 + (i > 2?102:0), 234);
         }

         // A change animates the icon at the larger of the old and new counts, running frames 0 to
         // lifeAnimLength: ten frames for a gain, nine for a loss.
         if(shownLives != lives) {
            lifeAnimating = true;
            lifeAnimIndex = Math.max(shownLives, lives);
            lifeAnimLength = shownLives > lives?8:9;
            shownLives = lives;
            lifeAnimFrame = 0;
         }

         if(lifeAnimating) {
            int x = 88 + lifeAnimIndex * 10 + (lifeAnimIndex > 2?102:0);
            drawAnim(14, 4, lifeAnimFrame, x, 234);
            if(lifeAnimFrame++ >= lifeAnimLength) {
               lifeAnimFrame = 0;
               lifeAnimating = false;
            }
         }
      }

      if(GameObject.powerLevel < 260) {
         // Power below 5 shows a single step. Up to 254 it draws a bar (powerLevel - 10) / 5
         // pixels wide, so 110 gives 20; 255 to 259 draw a full static bar and 260 a full animated
         // one.
         if(GameObject.powerLevel < 5) {
            setClip(graphics, 162, 231, 48, 9);
            drawAnim(14, 1, 0L, 160, 239);
            drawAnim(14, 6, 1L, 162 + GameObject.powerLevel * 13, 231);
         } else if(GameObject.powerLevel << 8 < 65280) {
            int width;
            if((width = (GameObject.powerLevel - 10 << 8) / 1280) > 0) {
               setClip(graphics, 162, 228, width, 12);
               drawAnim(14, 6, 1L, 162, 231);
            }
         } else {
            setClip(graphics, 71, 228, 320, 12);
            drawAnim(14, 6, 1L, 162, 231);
         }
      } else {
         setClip(graphics, 71, 228, 320, 12);
         drawAnim(14, 6, frameCount, 162, 231);
      }

      // Energy uses the same scheme, with 245 and 250 as its limits.
      if(GameObject.energy < 250) {
         if(GameObject.energy < 5) {
            setClip(graphics, 118, 232, 47, 10);
            drawAnim(14, 0, 0L, 160, 239);
            drawAnim(14, 7, 1L, 162 + GameObject.energy * 13, 231);
         } else if(GameObject.energy << 8 < 62720) {
            int width = (GameObject.energy - 10 << 8) / 1280;
            setClip(graphics, 118, 232, width, 12);
            drawAnim(14, 7, 1L, 118, 232);
         } else {
            setClip(graphics, 118, 232, 320, 12);
            drawAnim(14, 7, 1L, 118, 232);
         }
      } else {
         setClip(graphics, 118, 232, 320, 12);
         drawAnim(14, 7, frameCount, 118, 232);
      }

      hudDirty = false;
      // When the refresh countdown reaches 1, the next call repaints the lives strip.
      if(hudRefreshTimer > 0) {
         --hudRefreshTimer;
         if(hudRefreshTimer == 1) {
            hudDirty = true;
         }
      }
   }

   /**
    * Drops every level array, object and level sprite and resets counters so the next load starts
    * clean. Sprites 9, 20, 28 and 56 survive, and frameCount restarts at 0.
    */
   private static void unloadLevel() {
      layerCounts = null;
      indexTable = null;
      frameOffsets = null;
      frameData = null;
      paletteOffsets = null;
      paletteData = null;
      sceneData = null;
      sceneOffsets = null;
      sceneFlags = null;
      sceneBounds = null;
      activeList = null;
      objects = null;
      slotFlags = null;
      checkpointPositions = null;
      checkpointData = null;
      playerSlot = 0;
      effectStart = 0;
      leftWingSlot = 0;
      rightWingSlot = 0;
      sceneCounter1 = 0;
      sceneCounter2 = 0;
      sceneCounter3 = 0;
      sceneCounter4 = 0;
      sceneCounter5 = 0;
      firstDynamic = 0;
      dynamicEnd = 0;
      activeStart = 0;
      activeCount = 0;
      totalActive = 0;
      flashTimer = -1;
      shakeTimer = -1;
      sceneCounter6 = 0;
      sceneCounter7 = 0;
      hudRefreshTimer = 0;
      freeLevelSprites();
      mapData = null;
      tileImageA = null;
      tileImageB = null;
      tilesetA = null;
      tilesetB = null;
      GameObject.lastSpawned = null;
      GameObject.currentScript = null;
      layers = null;
      player = null;
      lockedTarget = null;
      scriptObject = null;
      scripts = null;
      scriptCount = 0;
      scriptUsed = null;
      camera = null;
      frameCount = 0L;
      portraitLeft = null;
      portraitRight = null;
      collectGarbage();
   }

   /**
    * Releases the sprite's data before dropping the table entry.
    */
   private static void freeSprite(int index) {
      if(sprites[index] != null) {
         sprites[index].release();
      }

      sprites[index] = null;
   }

   /**
    * Pauses sound and switches to state 19, which reloads menu assets and then returns to the
    * state and subState current at this call, so callers set their destination first.
    */
   private static void startReload(boolean toMenu) {
      soundPlayer.pause();
      returnToMenu = toMenu;
      returnState = state;
      returnSubState = subState;
      state = 19;
      subState = 0;
   }

   /**
    * Each call loads the next entry of the level's sprite list, skipping ids already loaded; every
    * id except 33 and 34 also builds its cache. After the last entry it resets loadStep, moves
    * subState past step 3 and cancels that frame's progress increment.
    */
   private static void loadNextLevelSprite() {
      if(loadStep < levelSprites[levelIndex].length) {
         int entry;
         int index = (entry = levelSprites[levelIndex][loadStep]) & 0xff;
         if(sprites[index] == null) {
            sprites[index] = new Sprite(index);
            sprites[index].load(0, 0, -1, -1, false);
            byte palettes;
            if((palettes = (byte)((entry & 0xff0000) >> 16)) != 0) {
               sprites[index].load(1, (entry & 0xff00) >> 8, palettes, 0, false);
            }

            if(index != 33 && index != 34) {
               sprites[index].buildCache();
            }
         }

         ++loadStep;
         return;
      }

      loadStep = 0;
      ++subState;
      --loadProgress;
   }

   /**
    * Uses loadStep as the loop index and leaves it at 0 for the next level load.
    */
   private static void freeLevelSprites() {
      loadStep = 0;
      while(loadStep < sprites.length) {
         if(loadStep != 28 && loadStep != 9 && loadStep != 20 && loadStep != 56) {
            freeSprite(loadStep);
         }

         ++loadStep;
      }

      loadStep = 0;
   }

   /**
    * Called once per frame while a dialog closes. Only a dialog that loads assets in level 3 does
    * work: frame 1 frees six level sprites, and frames 2 and 3 load further parts of sprites 33
    * and 34. Setting counter to 5 lets state 10 finish the close on the next frame.
    */
   private static void loadDialogAssets() {
      if(!dialogLoadsAssets) {
         counter = 5;
         return;
      }

      if(levelIndex == 3) {
         if(counter == 1) {
            freeSprite(11);
            freeSprite(21);
            freeSprite(8);
            freeSprite(10);
            freeSprite(32);
            freeSprite(52);
         } else if(counter == 2) {
            sprites[33].load(1, 0, -1, 0, false);
            sprites[33].load(3, 0, -1, 0, true);
         } else if(counter == 3) {
            sprites[34].load(1, 0, 10, 0, false);
            sprites[34].load(3, 0, 10, 0, true);
            counter = 5;
         }

         collectGarbage();
         ++counter;
         return;
      }

      counter = 5;
   }

   public static void collectGarbage() {
      System.gc();
      Thread.yield();
   }

   /**
    * Places the camera and player for play. A fresh start uses the current checkpoint, saves its
    * speeds and the special count for later restarts, and initialises the player. A restart
    * returns to the saved checkpoint, restores those values, refills health and clears spawn state
    * so every scene entry can appear again. Both paths empty the effect range and force full map
    * and HUD redraws.
    */
   private static void startLevel(boolean restart) {
      canPause = true;
      textStart = 0;
      textEnd = 0;
      textFinished = false;
      lockedTarget = null;
      GameObject.comboCount = 0;
      GameObject.comboTarget = -1;
      GameObject.comboActive = false;
      GameObject.bossActive = false;
      GameObject.inputEnabled = true;
      int checkpoint;
      if(!restart) {
         savedSpecial = GameObject.specialCount;
         layers = new int[7][70];
         checkpoint = GameObject.checkpointIndex;
         camera.posX = checkpointPositions[checkpoint * 2];
         camera.posY = checkpointPositions[checkpoint * 2 + 1];
         // The camera object marks the view centre: 41216 and 30720 are 161 and 120 pixels in 8.8.
         cameraX = camera.posX - 41216;
         cameraY = camera.posY - 30720;
         // Checkpoint bytes 8 and 6 are the speeds, scaled by 32.
         GameObject.checkpointSpeedY = checkpointData[checkpoint * 11 + 9 - 1] << 5;
         GameObject.checkpointSpeedX = checkpointData[checkpoint * 11 + 7 - 1] << 5;
         GameObject.savedCheckpoint = GameObject.checkpointIndex;
         GameObject.savedSpeedX = GameObject.checkpointSpeedX;
         GameObject.savedSpeedY = GameObject.checkpointSpeedY;
         player.reset(false);
         player.collidable = false;
         player.noChildren = true;
         player.type = planeSprites[planeIndex];
         player.initPlayer();
         GameObject.savedSpecialCount = GameObject.specialCount;
         // The wing animations follow from the plane: plane 0 gives 1 and 2, plane 1 gives 2 and
         // 0.
         objects[leftWingSlot].setAction((planeIndex + 1) % 3);
         objects[rightWingSlot].setAction((planeIndex + 2) % 3);
         medalFrame = 0;
         enemyTotal = 0;
         restarting = false;
      } else {
         GameObject.checkpointIndex = GameObject.savedCheckpoint;
         checkpoint = GameObject.checkpointIndex;
         camera.posX = checkpointPositions[checkpoint * 2];
         camera.posY = checkpointPositions[checkpoint * 2 + 1];
         cameraX = camera.posX - 41216;
         cameraY = camera.posY - 30720;
         GameObject.checkpointSpeedX = GameObject.savedSpeedX;
         GameObject.checkpointSpeedY = GameObject.savedSpeedY;
         enemyTotal = medalFrame;
         player.health = GameData.healthTable[5];
         GameObject.specialCount = GameObject.savedSpecialCount;
         objects[leftWingSlot].followTarget = -1;
         objects[rightWingSlot].followTarget = -1;
         objects[firstActive + 1].active = false;
         for(int i = 0; i < sceneObjectCount; ++i) {
            // Clearing the low four bits forgets the spawned, freed and chain state, so entries
            // respawn when in view.
            sceneFlags[i] &= 0xf0;
         }

         for(int i = 0; i < slotFlags.length; ++i) {
            slotFlags[i] = 0;
         }

         restarting = true;
      }

      // An effect range starting at the array length is empty.
      effectStart = objects.length;
      hudDirty = true;
      redrawMap = true;
      shownLives = lives;
      lifeAnimating = false;
      mapOffsetY = 0;
      mapOffsetX = 0;
      GameObject.bordersVisible = false;
      resetObjects();
      GameObject.resetStatics();
      GameObject.checkpointLoops = (checkpointData[checkpoint * 11 + 11 - 1] & 0x10) != 0;
   }

   /**
    * True when the entry's stored bounds overlap the view, which is 320 by 228 pixels (81920 and
    * 58368 in 8.8) from the camera corner.
    */
   private static boolean isSceneObjectVisible(int index) {
      if(cameraY > sceneBounds[(index << 2) + 3]) {
         return false;
      }

      if(cameraY + 58368 < sceneBounds[(index << 2) + 1]) {
         return false;
      }

      if(cameraX > sceneBounds[(index << 2) + 2]) {
         return false;
      }

      if(cameraX + 81920 < sceneBounds[(index << 2) + 0]) {
         return false;
      }

      return true;
   }

   /**
    * The same overlap test, using the object's current position and its box scaled by 256. A hit
    * also sets seen, which later allows removal once the object leaves view.
    */
   private static boolean isVisible(GameObject obj) {
      if(cameraY > obj.posY + (obj.box[3] << 8)) {
         return false;
      }

      if(cameraY + 58368 < obj.posY + (obj.box[1] << 8)) {
         return false;
      }

      if(cameraX > obj.posX + (obj.box[2] << 8)) {
         return false;
      }

      if(cameraX + 81920 < obj.posX + (obj.box[0] << 8)) {
         return false;
      }

      obj.seen = true;
      return true;
   }

   /**
    * Spawns scene entry sceneIndex into a free dynamic slot, as an object attached to a type 2
    * object. A type 4 mode 1 entry starts a script instead. An entry that is not camera-relative
    * is released again and -1 is returned; any other entry is placed at its offset from the
    * camera.
    */
   static int spawnRelative(int sceneIndex) {
      int slot;
      if((slot = findFreeSlot(0)) == -1) {
         return -1;
      }

      objects[slot].load(sceneIndex, sceneData);
      slotFlags[slot] |= 0x80;
      if(objects[slot].type == 4 && objects[slot].mode == 1) {
         scriptObject = objects[slot];
         scriptObject.startScript();
         return slot;
      }

      if(!objects[slot].cameraRelative) {
         freeSlot(slot);
         return -1;
      }

      objects[slot].posX = cameraX + objects[slot].offsetX;
      objects[slot].posY = cameraY + objects[slot].offsetY;
      objects[slot].reset(false);
      spawnChain(slot);
      return slot;
   }

   /**
    * Takes the slot just below effectStart and resets it as an effect. When the effect range
    * already reaches dynamicEnd, the lowest effect slot is reused. Flags with any bit in
    * 0x7fff0000 make a type 28 effect in the source object's layer; other flags make a type 9
    * effect on top layer 6.
    */
   static void spawnEffect(int source, int flags) {
      if(effectStart == dynamicEnd) {
         ++effectStart;
      }

      --effectStart;
      if((flags & 0x7fff0000) != 0) {
         objects[effectStart].type = 28;
         objects[effectStart].layer = objects[source].layer;
      } else {
         objects[effectStart].type = 9;
         objects[effectStart].layer = 6;
      }

      objects[effectStart].flags = flags;
      objects[effectStart].removed = false;
      objects[effectStart].hit = false;
      objects[effectStart].blinking = false;
      objects[effectStart].persistent = false;
      objects[effectStart].exploding = false;
      objects[effectStart].chained = false;
      objects[effectStart].seen = false;
      objects[effectStart].hidden = false;
      objects[effectStart].locked = false;
      objects[effectStart].collidable = true;
      objects[effectStart].noChildren = false;
      objects[effectStart].parent = null;
      objects[effectStart].mode = -1;
      objects[effectStart].target = -1;
      objects[effectStart].timer = 0;
      objects[effectStart].dropItem = -1;
      objects[effectStart].next = -1;
      objects[effectStart].box = effectBox;
      objects[effectStart].health = 0;
      objects[effectStart].counter = 0;
      objects[effectStart].speedX = 0;
      objects[effectStart].speedY = 0;
      objects[effectStart].accelX = 0;
      objects[effectStart].accelY = 0;
      objects[effectStart].pathIndex = -1;
      GameObject.lastSpawned = objects[effectStart];
   }

   /**
    * Opens chunk index of the scene file and reads it into Sprite.buffer after the data already
    * there, or into its own array if it would not fit. It then skips the remaining chunks, using
    * entry 8 of the index (the end of the ninth chunk) minus this level's end, and reads the
    * script count, leaving the stream at the first script for loadScene.
    */
   private static void readScene(int index) {
      try {
         openChunk("/scene.bin", index);
         if(bufferUsed + chunkSize >= Sprite.buffer.length) {
            sceneDataOffset = 0;
            sceneData = new byte[chunkSize];
            System.err.println(new StringBuffer().append("***** error! exceed buffer size: ").append(bufferUsed).toString());
         } else {
            sceneDataOffset = bufferUsed;
            sceneData = Sprite.buffer;
            bufferUsed = sceneDataOffset + chunkSize;
            System.out.println(new StringBuffer().append("***** use buffer size: ").append(bufferUsed).toString());
         }

         input.readFully(sceneData, sceneDataOffset, chunkSize);
         skip(input, readShort(indexTable, 16) - readShort(indexTable, levelIndex * 2));
         scriptCount = input.readShort();
         scripts = new byte[scriptCount][];
         scriptUsed = new boolean[scriptCount];
      } catch (Exception ex) {
      }
   }

   /**
    * Parses every scene entry: it sets each entry's flags and bounds, puts the camera, the type 3
    * object, the player, a persistent type 9 object and two type 12 wing objects in fixed slots 0
    * to 5, counts checkpoints, and marks scripts referenced by type 4 mode 1 entries. It then
    * follows the checkpoint chain and finally reads only the marked scripts, skipping the rest.
    */
   private static void loadScene(int index) {
      try {
         readScene(index);
         objects = null;
         checkpointCount = 0;
         sceneObjectCount = readShort(sceneData, sceneDataOffset + 0);
         sceneFlags = new byte[sceneObjectCount];
         sceneBounds = new int[sceneObjectCount * 4];
         sceneOffsets = new int[sceneObjectCount];
         objects = new GameObject[96];
         slotFlags = new byte[96];
         int offset = 2;
         GameObject obj = new GameObject();
         // obj is reused for entries that need no fixed slot; a new one is created only after one
         // is kept.
         for(int i = 0; i < sceneObjectCount; ++i) {
            sceneOffsets[i] = offset;
            obj.load(i, sceneData);
            int type = obj.type;
            if(obj.persistent) {
               sceneFlags[i] |= 0x80;
            }

            if(obj.chained) {
               sceneFlags[i] |= 0x40;
            }

            if(obj.cameraRelative) {
               sceneFlags[i] |= 0x20;
            } else {
               sceneFlags[i] |= 0x10;
            }

            // Bit 1 is set for every entry and then cleared only for entries placed by bounds, so
            // only those can be spawned by the view test.
            sceneFlags[i] |= 1;
            if(!obj.cameraRelative && !obj.persistent) {
               sceneFlags[i] &= 0xfe;
               sceneBounds[(i << 2) + 0] = obj.posX + (obj.box[0] << 8);
               sceneBounds[(i << 2) + 1] = obj.posY + (obj.box[1] << 8);
               sceneBounds[(i << 2) + 2] = obj.posX + (obj.box[2] << 8);
               sceneBounds[(i << 2) + 3] = obj.posY + (obj.box[3] << 8);
            }

            switch(type) {
            case 0:
               camera = obj;
               objects[0] = obj;
               obj = new GameObject();
               break;
            case 1:
               ++checkpointCount;
               break;
            case 3:
               objects[1] = obj;
               obj = new GameObject();
               break;
            case 4:
               if(obj.mode == 1 && scriptUsed != null) {
                  scriptUsed[obj.params[3]] = true;
               }
               break;
            case 5:
               playerSlot = 2;
               objects[2] = obj;
               player = obj;
               obj = new GameObject();
               break;
            case 9:
               if(obj.persistent) {
                  objects[3] = obj;
                  objects[3].layer = -1;
                  obj = new GameObject();
               }
               break;
            case 12:
               if(leftWingSlot == 0) {
                  leftWingSlot = 4;
                  objects[4] = obj;
                  objects[4].leftSide = true;
               } else {
                  rightWingSlot = 5;
                  objects[5] = obj;
                  objects[5].leftSide = false;
               }

               obj = new GameObject();
               break;
            default:
               break;
            }

            // Each entry is a length byte followed by that many bytes; sceneOffsets records where
            // each entry starts relative to sceneDataOffset.
            offset += 1 + sceneData[sceneDataOffset + offset];
         }

         checkpointPositions = new int[checkpointCount * 2 + 2];
         checkpointData = new byte[checkpointCount * 11];
         // Follows next links from the starting checkpoint, recording each position and its 11
         // parameter bytes. The last checkpoint's -1 next writes the -1,-1 end marker.
         obj.load(GameObject.checkpointIndex, sceneData);
         for(int i = 0; i < checkpointCount + 1; ++i) {
            checkpointPositions[i * 2] = obj.posX;
            checkpointPositions[i * 2 + 1] = obj.posY;
            System.arraycopy(obj.params, 1, checkpointData, i * 11, 11);
            if(obj.next == -1) {
               checkpointPositions[i * 2 + 2] = -1;
               checkpointPositions[i * 2 + 3] = -1;
               break;
            }

            obj.load(obj.next, sceneData);
         }

         GameObject.checkpointIndex = 0;
         for(int i = 0; i < scriptCount; ++i) {
            short length = input.readShort();
            if(scriptUsed[i]) {
               scripts[i] = new byte[length];
               input.readFully(scripts[i], 0, length);
            } else {
               skip(input, length);
            }
         }

         scriptUsed = null;
         closeInput();
      } catch (Exception ex) {
      }
   }

   /**
    * Reads count UTF strings. From index 222 onward each one is stored one position lower, so the
    * file's entry 222 replaces 221 and the array holds count - 1 strings.
    */
   private static void loadStrings() {
      try {
         input = openResource("/string.bin");
         int count;
         strings = new String[(count = input.readUnsignedShort()) - 1];
         for(int i = 0; i < count; ++i) {
            if(i > 221) {
               strings[i - 1] = input.readUTF();
            } else {
               strings[i] = input.readUTF();
            }
         }

         closeStream(input);
         input = null;
      } catch (Exception ex) {
      }
   }

   /**
    * Sets the slot layout: 0 to 5 hold fixed objects from loadScene, 6 to 45 dynamic spawns and 46
    * to 95 effects. The dynamic and effect slots are filled with new objects.
    */
   private static void createObjects() {
      activeStart = 6;
      firstDynamic = 6;
      dynamicEnd = 46;
      effectStart = 96;
      for(int slot = firstDynamic; slot < effectStart; ++slot) {
         objects[slot] = new GameObject();
      }

      resetObjects();
      activeList = new int[96];
      for(int i = firstActive; i < firstDynamic; ++i) {
         activeList[i] = i;
      }
   }

   /**
    * Numbers every slot and returns the dynamic and effect slots to empty type 9 objects with new
    * box and bounds arrays. Effect slots also get a 10-byte params array.
    */
   private static void resetObjects() {
      for(int i = 0; i < firstDynamic; ++i) {
         objects[i].slot = i;
      }

      for(int slot = firstDynamic; slot < effectStart; ++slot) {
         objects[slot].box = new byte[4];
         objects[slot].bounds = new int[4];
         if(slot >= dynamicEnd) {
            objects[slot].params = new byte[10];
         }

         objects[slot].type = 9;
         objects[slot].sceneIndex = -1;
         objects[slot].slot = slot;
         slotFlags[slot] = 0;
      }
   }

   /**
    * Loads a scene entry into the first free dynamic slot at or after firstSlot (0 meaning
    * firstDynamic), marks slot and entry in use, and spawns its chain. Type 2 then spawns up to
    * four attached objects from params[0..3], or is discarded during a restart. Type 35 spawns its
    * next entry as a child. Type 33 spawns params[1] and params[7] down to params[2] as children
    * and replaces each param with the child's slot, or -1 when none was free. Returns the slot or
    * -1.
    */
   public static int spawnSceneObject(int sceneIndex, int firstSlot) {
      int slot;
      if((slot = findFreeSlot(firstSlot)) == -1) {
         return -1;
      }

      objects[slot].load(sceneIndex, sceneData);
      slotFlags[slot] |= 0x80;
      sceneFlags[sceneIndex] |= 1;
      spawnChain(slot);
      if(objects[slot].type == 2) {
         if(restarting) {
            objects[slot].removed = true;
         } else if(!objects[slot].noChildren) {
            for(int i = 0; i < 4; ++i) {
               if(objects[slot].params[i] != -1) {
                  spawnRelative(objects[slot].params[i] & 0xff);
               }
            }
         }
      } else if(objects[slot].type == 35) {
         if(objects[slot].next != -1) {
            int child = spawnSceneObject(objects[slot].next, 0);
            if(child != -1) {
               objects[child].parent = objects[slot];
            }
         }
      } else if(objects[slot].type == 33) {
         if(objects[slot].params[1] != -1) {
            int child = spawnSceneObject(objects[slot].params[1] & 0xff, 0);
            if(child != -1) {
               objects[child].parent = objects[slot];
            }
            objects[slot].params[1] = (byte)child;
         }

         for(int i = 7; i >= 2; --i) {
            if(objects[slot].params[i] != -1) {
               int child = spawnSceneObject(objects[slot].params[i] & 0xff, 0);
               if(child != -1) {
                  objects[child].parent = objects[slot];
               }
               objects[slot].params[i] = (byte)child;
            }
         }
      }

      return slot;
   }

   private static void freeSlot(int slot) {
      slotFlags[slot] = 0;
   }

   /**
    * Linear search for the first slot without the in-use bit, below dynamicEnd, so effect slots
    * are not handed out here.
    */
   private static int findFreeSlot(int firstSlot) {
      int found = -1;
      for(int i = firstSlot == 0?firstDynamic:firstSlot; i < dynamicEnd; ++i) {
         if((slotFlags[i] & 0x80) == 0) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * For a chained object, spawns as many followers as its parameter at GameData.paramIndex[type],
    * each in a free dynamic slot, positioned from the previous link by the child's two offset
    * parameters and linked through next; it stops early if slots run out. For types 8 and 52 with
    * a positive chainGaps value g, only every (g + 1)th follower keeps its drop: with g of 2,
    * followers 3 and 6 keep it.
    */
   private static void spawnChain(int slot) {
      if(objects[slot].chained) {
         sceneFlags[objects[slot].sceneIndex] |= 8;
         GameObject link;
         byte length = (link = objects[slot]).params[GameData.paramIndex[link.type]];
         int type = link.type;
         for(int i = 0; i < length; ++i) {
            int childSlot;
            if((childSlot = findFreeSlot(0)) == -1) {
               return;
            }

            // Marked in use before the next search so the same slot is not handed out twice.
            slotFlags[childSlot] |= 0x80;
            link.next = childSlot;
            GameObject child;
            (child = link.spawnChild(childSlot)).posX = link.posX + (child.params[GameData.paramIndex[child.type] + 1] << 8);
            child.posY = link.posY + (child.params[GameData.paramIndex[child.type] + 2] << 8);
            child.reset(false);
            child.cameraRelative = true;
            link = child;
            if((type == 8 || type == 52) && GameData.chainGaps[difficulty] > 0 && (i + 1) % (GameData.chainGaps[difficulty] + 1) != 0) {
               link.dropItem = -1;
            }
         }
      }
   }

   /**
    * Reads the level's map file: two unused shorts, the width and height in tiles, then two bytes
    * per cell. Pixel and 8.8 sizes are derived from them. The cells go after the data already in
    * Sprite.buffer when they fit, otherwise into their own array.
    */
   private static void loadMap() {
      try {
         input = openResource(new StringBuffer().append("/").append(Integer.toString(levelIndex)).append(".bin").toString());
         input.readUnsignedShort();
         input.readUnsignedShort();
         mapWidth = input.readUnsignedShort();
         mapHeight = input.readUnsignedShort();
         mapPixelWidth = mapWidth << 4;
         mapPixelHeight = mapHeight << 4;
         mapFixedWidth = mapPixelWidth << 8;
         int size = mapWidth * mapHeight * 2;
         if(bufferUsed + size < Sprite.buffer.length) {
            mapDataOffset = bufferUsed;
            mapData = Sprite.buffer;
            bufferUsed = mapDataOffset + size;
         } else {
            mapDataOffset = 0;
            mapData = new byte[size];
            System.out.println(new StringBuffer().append("***** exceed buffer size, map size: ").append(size).toString());
         }

         input.readFully(mapData, mapDataOffset, size);
         closeInput();
         input = null;
      } catch (Exception ex) {
      }
   }

   /**
    * Reads every frame set from the file named by strings[24] into shared tables. Each chunk is a
    * palette size byte, the palette, a frame count, one end offset per frame, then the frame
    * bytes. Frame bytes are packed from the start of Sprite.buffer and palettes into paletteData.
    * With two sets of 3 and 2 frames, frameOffsets[0] is 2, [1] is 5, and entries 2 to 6 are data
    * offsets.
    */
   private static void loadFrames() {
      try {
         input = openResource(strings[24]);
         int count;
         indexTable = new byte[(count = input.readUnsignedShort()) * 2];
         input.readFully(indexTable);
         int[] sizes = new int[count];
         frameOffsets = new short[2048];
         frameData = Sprite.buffer;
         paletteOffsets = new short[count];
         paletteData = new byte[2048];
         frameSetCount = count;
         int frameIndex = count;
         int dataUsed = 0;
         int paletteUsed = 0;
         int previous = 0;
         for(int i = 0; i < count; ++i) {
            if(i > 0) {
               // The index holds cumulative end offsets, so each size is the difference from the
               // previous end.
               previous = readShort(indexTable, (i - 1) * 2);
            }

            sizes[i] = readShort(indexTable, i * 2) - previous;
         }

         for(int i = 0; i < count; ++i) {
            frameOffsets[i] = (short)frameIndex;
            byte[] chunk = new byte[sizes[i]];
            input.readFully(chunk);
            int paletteSize = chunk[0] & 0xff;
            int frames = readShort(chunk, 1 + paletteSize);
            if(paletteSize == 0) {
               paletteOffsets[i] = (short)paletteUsed;
            } else {
               paletteOffsets[i] = (short)paletteUsed;
               System.arraycopy(chunk, 1, paletteData, paletteUsed, paletteSize);
               paletteUsed += paletteSize;
            }

            int start = 0;
            for(int frame = 0; frame < frames; ++frame) {
               if(frame > 0) {
                  start = readShort(chunk, frame * 2 + 1 + paletteSize);
               }

               chunkSize = readShort(chunk, (frame + 1) * 2 + 1 + paletteSize) - start;
               frameOffsets[frameIndex++] = (short)dataUsed;
               System.arraycopy(chunk, start + 2 + frames * 2 + 1 + paletteSize, frameData, dataUsed, chunkSize);
               dataUsed += chunkSize;
            }
         }

         // Trims the tables to their used length and records how much of Sprite.buffer the frames
         // occupy.
         short[] offsets = new short[frameIndex];
         System.arraycopy(frameOffsets, 0, offsets, 0, frameIndex);
         frameOffsets = null;
         frameOffsets = offsets;
         bufferUsed = dataUsed;
         byte[] palettes = new byte[paletteUsed];
         System.arraycopy(paletteData, 0, palettes, 0, paletteUsed);
         paletteData = null;
         paletteData = palettes;
         closeInput();
         input = null;
      } catch (Exception ex) {
      }
   }

   /**
    * Keeps the ring buffer holding the 21 by 16 tiles around the view and copies the visible 320
    * by 228 part to the screen. A forced redraw or a larger move redraws everything; otherwise
    * only newly exposed columns and rows are drawn. After a map jump the buffered pixels are kept
    * and the offsets shifted so they line up with the new tile position.
    */
   private static void scrollMap(int x, int y) {
      int left;
      int right = (left = x >> 4) + 20;
      int top;
      int bottom = (top = y >> 4) + 15;
      // Moving more than 21 columns or 15 rows from the drawn window leaves no buffered tiles to
      // reuse.
      if(redrawMap || (tileLeft > left?tileLeft - left:left - tileLeft) > 21 || (tileTop > top?tileTop - top:top - tileTop) > 15) {
         redrawMap = false;
         if(!GameObject.mapJumped) {
            tileLeft = left;
            tileTop = top;
            tileRight = right;
            tileBottom = bottom;
            drawTiles(left, top, right, bottom);
         }
      }

      // The offset shifts by the tile distance moved, vertically if the row changed and
      // horizontally otherwise.
      if(GameObject.mapJumped) {
         if(tileTop != top) {
            mapOffsetY += tileTop * 16 - top * 16;
         } else {
            mapOffsetX += tileLeft * 16 - left * 16;
         }

         tileLeft = left;
         tileTop = top;
         tileRight = right;
         tileBottom = bottom;
         GameObject.mapJumped = false;
      }

      // Columns entering on the right are drawn from one past the old right edge; those entering
      // on the left are drawn up to one before the old left edge.
      if(tileLeft != left) {
         int from;
         int to;
         if(tileLeft < left) {
            from = tileRight + 1;
            to = right;
         } else {
            from = left;
            to = tileLeft - 1;
         }

         drawTiles(from, top, to, bottom);
         tileLeft = left;
         tileRight = right;
      }

      if(tileTop != top) {
         int from;
         int to;
         if(tileTop < top) {
            from = tileBottom + 1;
            to = bottom;
         } else {
            from = top;
            to = tileTop - 1;
         }

         drawTiles(left, from, right, to);
         tileTop = top;
         tileBottom = bottom;
      }

      // The view's origin in the buffer wraps at 336 and 256, and the four blits cover the parts
      // before and after each wrap. For x 40, y 100 and zero offsets: buffer columns 40 to 335
      // fill screen 0 to 295, columns 0 to 23 fill 296 to 319, and rows 100 to 255 then 0 to 71
      // fill the 228 rows.
      int bufLeft = (x + mapOffsetX) % 336;
      int bufTop;
      if((bufTop = (y + mapOffsetY) % 256) < 0) {
         bufTop += 256;
      }

      if(bufLeft < 0) {
         bufLeft += 336;
      }

      int bufRight = (x + 320 + mapOffsetX) % 336;
      int bufBottom;
      if((bufBottom = (y + 228 + mapOffsetY) % 256) < 0) {
         bufBottom += 256;
      }

      if(bufRight < 0) {
         bufRight += 336;
      }

      blitBuffer(bufLeft, bufTop, 320 - bufRight, 228 - bufBottom, 0, 0);
      blitBuffer(bufLeft, 0, 320 - bufRight, bufBottom, 0, 228 - bufBottom);
      blitBuffer(0, bufTop, bufRight, 228 - bufBottom, 320 - bufRight, 0);
      blitBuffer(0, 0, bufRight, bufBottom, 320 - bufRight, 228 - bufBottom);
   }

   /**
    * Draws map cells from left to right and top to bottom into their wrapped positions in the ring
    * buffer. Cells outside the map are left as they were, and tiles below the bottom of the
    * tileset image are skipped.
    */
   private static void drawTiles(int left, int top, int right, int bottom) {
      int drawY;
      if((drawY = (top * 16 + mapOffsetY) % 256) < 0) {
         drawY += 256;
      }

      for(int row = top; row <= bottom; ++row) {
         int drawX;
         if((drawX = (left * 16 + mapOffsetX) % 336) < 0) {
            drawX += 336;
         }

         for(int col = left; col <= right; ++col) {
            int cell;
            // Byte offset of the cell, two bytes per cell, or -1 outside the map.
            if((cell = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight?row * mapWidth + col << 1:-1) >= 0) {
               int index = mapDataOffset + cell;
               int tile;
               if((tile = mapData[index + 1] & 0xff) < 0) {
                  tile += 256;
               }

               // Bit 0x80 gives transform 2 (TRANS_MIRROR), bit 0x40 gives 1
               // (TRANS_MIRROR_ROT180), and both together give 3, a half turn.
               int flipX = mapData[index] & 0x80;
               int flipY = mapData[index] & 0x40;
               int firstSet = (mapData[index] & 0x20) == 0?1:0;
               int srcY = tile / (firstSet != 0?tilesetAColumns:tilesetBColumns) * 16;
               int srcX = tile % (firstSet != 0?tilesetAColumns:tilesetBColumns) * 16;
               int transform = 0;
               if(flipX != 0) {
                  transform = 2;
               }

               if(flipY != 0) {
                  transform |= 1;
               }

               bufferGraphics.setClip(drawX, drawY, 16, 16);
               Image image = firstSet != 0?tilesetA:tilesetB;
               if(srcY + 16 <= image.getHeight()) {
                  bufferGraphics.drawRegion(image, srcX, srcY, 16, 16, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
               }
            }

            drawX += 16;
            if(drawX >= 336) {
               drawX -= 336;
            }
         }

         drawY += 16;
         if(drawY >= 256) {
            drawY -= 256;
         }
      }
   }

   /**
    * Clips to the destination rectangle, cut at row 228 so the HUD is untouched, and draws the
    * whole buffer shifted so that srcX,srcY lands on destX,destY.
    */
   private static void blitBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
      setClip(graphics, destX, destY, width, destY + height <= 228?height:228 - destY);
      drawImage(mapBuffer, destX - srcX, destY - srcY);
   }

   /**
    * Resets the clip to the full screen and fills the box; a lineColor other than -1 adds lines
    * just above and below it.
    */
   public static void fillBox(int color, int lineColor, int x, int y, int width, int height) {
      setClip(graphics, 0, 0, 320, 240);
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
      if(lineColor != -1) {
         graphics.setColor(lineColor);
         drawLine(x, y - 1, x + width, y - 1);
         drawLine(x, y + height, x + width, y + height);
      }
   }

   public static void setClip(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
   }

   public static void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   private static void drawImage(Image image, int x, int y) {
      graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * On entry killPercent holds the kill count. It becomes a percentage of enemyTotal, rounded
    * down but at least 1 when anything was killed, and 100 when the count reaches the total, which
    * also covers a total of 0; 7 of 30 gives 23. Afterwards bonusScore holds this level's score,
    * totalScore the sum of best scores, and medalFrame drops from 15 to 14, 13 or 12 as the level
    * score reaches each scaled threshold.
    */
   public static void computeScore() {
      livesLeft = lives;
      int percent;
      if((percent = killPercent >= enemyTotal?100:100 * killPercent / enemyTotal) == 0 && killPercent > 0) {
         percent = 1;
      }

      killPercent = percent;
      // Score table entry 0 replaces the per-percent score when every enemy was killed.
      int killScore = killPercent == 100?GameData.scoreTable[difficulty * 7 + 0]:GameData.scoreTable[difficulty * 7 + 1] * killPercent;
      // Entry 6 is a percentage that scales the bonus and the medal thresholds.
      bonusScore = bonusScore * GameData.scoreTable[difficulty * 7 + 6] / 100;
      totalScore = bonusScore + killScore + groundKills * GameData.scoreTable[difficulty * 7 + 2] + airKills * GameData.scoreTable[difficulty * 7 + 3] + livesLeft * GameData.scoreTable[difficulty * 7 + 4];
      if(GameObject.powerLevel == 260) {
         totalScore += GameData.scoreTable[difficulty * 7 + 5];
      }

      // Only a new best for this level is stored.
      int best = readInt(progress, 20 + levelIndex * 4);
      if(totalScore > best) {
         writeInt(progress, 20 + levelIndex * 4, totalScore);
      }

      int sum = 0;
      for(int i = 0; i < 9; ++i) {
         sum += readInt(progress, 20 + i * 4);
      }

      bonusScore = totalScore;
      totalScore = sum;
      medalFrame = 15;
      int bronze = GameData.medalScores[levelIndex * 3] * GameData.scoreTable[difficulty * 7 + 6] / 100;
      if(bonusScore >= bronze) {
         medalFrame = 14;
      }

      int silver = GameData.medalScores[levelIndex * 3 + 1] * GameData.scoreTable[difficulty * 7 + 6] / 100;
      if(bonusScore >= silver) {
         medalFrame = 13;
      }

      int gold = GameData.medalScores[levelIndex * 3 + 2] * GameData.scoreTable[difficulty * 7 + 6] / 100;
      if(bonusScore >= gold) {
         medalFrame = 12;
      }
   }

   private static void clearScores() {
      for(int i = 0; i < 9; ++i) {
         writeInt(progress, 20 + i * 4, 0);
      }
   }

   /**
    * Ranks the sum of best level scores against the ten entries, which are kept in descending
    * order. An empty first entry gives rank 1; an empty later entry, or a score below all ten,
    * gives position 10, meaning no place. With insert, later entries move down 12 bytes, the last
    * one dropping off, and the new entry takes the plane, name and total. A place also resets the
    * name buffer to "AAA" with the cursor after it.
    */
   public static boolean checkHighScore(boolean insert) {
      int total = 0;
      rank = 0;
      for(int i = 0; i < 9; ++i) {
         total += readInt(progress, 20 + i * 4);
      }

      int position = 0;
      for(; position < 10; ++position) {
         if(highScores[position * 12] == 0) {
            if(position != 0) {
               position = 10;
            }
            break;
         }

         // A tie ranks above the existing entry.
         if(total >= readInt(highScores, position * 12 + 2 + 6)) {
            break;
         }
      }

      rank = position + 1;
      if(position < 10) {
         if(insert) {
            // Copies from the end backward so each byte is moved before it is overwritten.
            for(int i = 107; i >= position * 12; --i) {
               highScores[i + 12] = highScores[i];
            }

            highScores[position * 12] = 1;
            highScores[position * 12 + 1] = progress[10];
            System.arraycopy(progress, 14, highScores, position * 12 + 2, 6);
            writeInt(highScores, position * 12 + 2 + 6, total);
         }

         nameCursor = 3;
         nameChars = new char[6];
         nameChars[0] = 'A';
         nameChars[1] = 'A';
         nameChars[2] = 'A';
         return true;
      }

      return false;
   }

   /**
    * Big-endian 32-bit read; writeInt below stores in the same order.
    */
   private static int readInt(byte[] data, int offset) {
      return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
   }

   private static void writeInt(byte[] data, int offset, int value) {
      data[offset + 3] = (byte)(value & 0xff);
      data[offset + 2] = (byte)(value >> 8 & 0xff);
      data[offset + 1] = (byte)(value >> 16 & 0xff);
      data[offset] = (byte)(value >> 24 & 0xff);
   }

   /**
    * Big-endian unsigned 16-bit value.
    */
   static int readShort(byte[] data, int offset) {
      return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
   }

   /**
    * Little-endian unsigned 16-bit value, used for the raw tileset header.
    */
   private static int readShortLE(byte[] data, int offset) {
      return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
   }

   /**
    * Opens a file that starts with a chunk count and a table of cumulative end offsets, skips to
    * chunk index and leaves chunkSize set. For ends 100, 250, 400 and index 1, it skips 100 bytes
    * and chunkSize is 150.
    */
   private static void openChunk(String name, int index) throws Exception {
      input = openResource(name);
      chunkSize = input.readUnsignedShort();
      indexTable = new byte[chunkSize * 2];
      input.readFully(indexTable);
      int start = 0;
      if(index > 0) {
         start = readShort(indexTable, (index - 1) * 2);
      }

      chunkSize = readShort(indexTable, index * 2) - start;
      skip(input, start);
   }

   private static void closeInput() throws Exception {
      closeStream(input);
      input = null;
      indexTable = null;
   }

   /**
    * Skips by reading in 256-byte blocks, since readFully either fills the array or throws.
    */
   static void skip(DataInputStream stream, int count) throws Exception {
      byte[] scratch = new byte[256];
      for(; count >= 256; count -= 256) {
         stream.readFully(scratch);
      }

      if(count > 0) {
         stream.readFully(scratch, 0, count);
      }
   }

   /**
    * Reads paths from the file named by strings[25]. After the index table, each of the 101 paths
    * is a count byte followed by that many 13-byte records.
    */
   private static void loadPaths() {
      try {
         input = openResource(strings[25]);
         chunkSize = input.readUnsignedShort();
         indexTable = new byte[chunkSize * 2];
         input.readFully(indexTable);
         for(int i = 0; i < 101; ++i) {
            byte count = input.readByte();
            paths[i] = new byte[count][13];
            for(int j = 0; j < count; ++j) {
               input.readFully(paths[i][j], 0, 13);
            }
         }

         closeInput();
      } catch (Exception ex) {
      }
   }

   /**
    * Maps a key code to input bits. Negative codes are folded to positive; codes 1 to 7 get fixed
    * bits, '#' and '*' their own, and digit n gets 64 << n, so KEY_NUM5 is 2048. Letter keys in
    * either case either return the same mask as a digit, '#' or '*' in both modes, or return a
    * mask only during name entry.
    */
   private static int keyToMask(int keyCode) {
      if(keyCode < 0) {
         keyCode = -keyCode;
      }

      switch(keyCode) {
      case 1:
         return 1;
      case 2:
         return 2;
      case 3:
         return 4;
      case 4:
         return 8;
      case 5:
         return 16;
      case 6:
         return 524288;
      case 7:
         return 262144;
      case KEY_POUND:
         return 131072;
      case KEY_STAR:
         return 65536;
      case KEY_NUM0:
      case KEY_NUM1:
      case KEY_NUM2:
      case KEY_NUM3:
      case KEY_NUM4:
      case KEY_NUM5:
      case KEY_NUM6:
      case KEY_NUM7:
      case KEY_NUM8:
      case KEY_NUM9:
         return 64 << keyCode - KEY_NUM0;
      case 65:
      case 97:
         if(enteringName) {
            return 1048576;
         }
         return 0;
      case 66:
      case 98:
         if(enteringName) {
            return 16384;
         }
         return 16384;
      case 67:
      case 99:
         if(enteringName) {
            return 2097152;
         }
         return 0;
      case 68:
      case 100:
         if(enteringName) {
            return 4194304;
         }
         return 0;
      case 69:
      case 101:
         if(enteringName) {
            return 8388608;
         }
         return 0;
      case 70:
      case 102:
         if(enteringName) {
            return 1024;
         }
         return 1024;
      case 71:
      case 103:
         if(enteringName) {
            return 2048;
         }
         return 2048;
      case 72:
      case 104:
         if(enteringName) {
            return 4096;
         }
         return 4096;
      case 73:
      case 105:
         if(enteringName) {
            return 16777216;
         }
         return 0;
      case 74:
      case 106:
         if(enteringName) {
            return 131072;
         }
         return 131072;
      case 75:
      case 107:
         if(enteringName) {
            return 33554432;
         }
         return 0;
      case 76:
      case 108:
         if(enteringName) {
            return 67108864;
         }
         return 0;
      case 77:
      case 109:
         if(enteringName) {
            return 64;
         }
         return 64;
      case 78:
      case 110:
         if(enteringName) {
            return 32768;
         }
         return 32768;
      case 79:
      case 111:
         if(enteringName) {
            return 134217728;
         }
         return 0;
      case 80:
      case 112:
         if(enteringName) {
            return 268435456;
         }
         return 0;
      case 81:
      case 113:
         if(enteringName) {
            return 536870912;
         }
         return 0;
      case 82:
      case 114:
         if(enteringName) {
            return 128;
         }
         return 128;
      case 83:
      case 115:
         if(enteringName) {
            return 1073741824;
         }
         return 0;
      case 84:
      case 116:
         if(enteringName) {
            return 256;
         }
         return 256;
      case 85:
      case 117:
         if(enteringName) {
            return 65536;
         }
         return 65536;
      case 86:
      case 118:
         if(enteringName) {
            return 8192;
         }
         return 8192;
      case 87:
      case 119:
         if(enteringName) {
            return Integer.MIN_VALUE;
         }
         return 0;
      case 88:
      case 120:
         if(enteringName) {
            return 5;
         }
         return 0;
      case 89:
      case 121:
         if(enteringName) {
            return 512;
         }
         return 512;
      case 90:
      case 122:
         if(enteringName) {
            return 6;
         }
         return 0;
      default:
         return 0;
      }
   }

   /**
    * With cheat mode on, '#' toggles between speed factor 5 with damage factor 10000 and factors
    * of 1. Otherwise each press is compared with the whole pending mask against the next entry of
    * the sequence for the mission map or for play, and any mismatch starts over. Completing the
    * map sequence unlocks levels 1 to 8, and also marks every level complete when mission 8 is
    * selected; completing the play sequence toggles cheat mode.
    */
   private static void checkCheat() {
      if(GameObject.cheatMode && keysPressedPending == 131072) {
         speedFactor = speedFactor > 1?1:5;
         damageFactor = speedFactor > 1?10000:1;
      }

      if(cheatProgress < 7) {
         if(state == 16) {
            if(keysPressedPending == menuCheatSequence[cheatProgress]) {
               ++cheatProgress;
            } else {
               cheatProgress = 0;
            }
         }

         if(state == 5) {
            if(keysPressedPending == gameCheatSequence[cheatProgress]) {
               ++cheatProgress;
            } else {
               cheatProgress = 0;
            }
         }
      }

      if(cheatProgress == 7) {
         if(state == 16) {
            progress[1] = (byte)(progress[1] | 0x20);
            progress[2] = (byte)(progress[2] | 0x20);
            progress[3] = (byte)(progress[3] | 0x20);
            progress[4] = (byte)(progress[4] | 0x20);
            progress[5] = (byte)(progress[5] | 0x20);
            progress[6] = (byte)(progress[6] | 0x20);
            progress[7] = (byte)(progress[7] | 0x20);
            progress[8] = (byte)(progress[8] | 0x20);
            if(missionIndex == 8) {
               for(int i = 0; i < 9; ++i) {
                  int index = levelSaveIndex[i];
                  int bit = levelSaveBit[i];
                  progress[index] |= 1 << bit;
               }
            }

            cheatProgress = 0;
         }

         if(state == 5) {
            GameObject.cheatMode = !GameObject.cheatMode;
            cheatActive = !cheatActive;
            cheatProgress = 0;
         }
      }
   }

   /**
    * Letter keys A to Z in either case give 0 to 25; any other code gives 0.
    */
   private static int keyToLetter(int keyCode) {
      switch(keyCode) {
      case 65:
      case 97:
         return 0;
      case 66:
      case 98:
         return 1;
      case 67:
      case 99:
         return 2;
      case 68:
      case 100:
         return 3;
      case 69:
      case 101:
         return 4;
      case 70:
      case 102:
         return 5;
      case 71:
      case 103:
         return 6;
      case 72:
      case 104:
         return 7;
      case 73:
      case 105:
         return 8;
      case 74:
      case 106:
         return 9;
      case 75:
      case 107:
         return 10;
      case 76:
      case 108:
         return 11;
      case 77:
      case 109:
         return 12;
      case 78:
      case 110:
         return 13;
      case 79:
      case 111:
         return 14;
      case 80:
      case 112:
         return 15;
      case 81:
      case 113:
         return 16;
      case 82:
      case 114:
         return 17;
      case 83:
      case 115:
         return 18;
      case 84:
      case 116:
         return 19;
      case 85:
      case 117:
         return 20;
      case 86:
      case 118:
         return 21;
      case 87:
      case 119:
         return 22;
      case 88:
      case 120:
         return 23;
      case 89:
      case 121:
         return 24;
      case 90:
      case 122:
         return 25;
      default:
         return 0;
      }
   }

   /**
    * Runs on the event thread. It records the letter and the mask and ORs the mask into the
    * pending bits for the next frame; presses are ignored while inputLocked. Cheat checks run on
    * the mission map, in play and in menus.
    */
   protected final void keyPressed(int keyCode) {
      if(inputLocked) {
         return;
      }

      lastLetter = keyToLetter(keyCode);
      lastKey = keyToMask(keyCode);
      keysPressedPending |= lastKey;
      keyIdleFrames = 0;
      if(subState == 6 && state == 16) {
         checkCheat();
      }

      if(state == 5 || state == 3) {
         checkCheat();
      }
   }

   /**
    * Release bits clear held keys at the next updateKeys; lastKey is cleared so name entry sees no
    * key.
    */
   protected final void keyReleased(int keyCode) {
      keysReleasedPending |= keyToMask(keyCode);
      keyIdleFrames = 0;
      lastKey = 0;
   }

   /**
    * Drops all pending and latched presses. In the ExtraScreen state only its own key code is
    * reset.
    */
   public static void clearKeys() {
      if(state == 15) {
         portalKey = 0;
         return;
      }

      keysPressedPending = 0;
      keysHeld = 0;
      lastKey = 0;
      keysPressed = 0;
      keysActive = 0;
   }

   /**
    * Latches the events gathered since the last frame. A key pressed and released in between is in
    * keysPressed and keysActive for this frame but not in keysHeld.
    */
   private static void updateKeys() {
      keysPressed = keysPressedPending;
      keysReleasedFrame = keysReleasedPending;
      keysHeld |= keysPressed;
      keysHeld &= ~keysReleasedFrame;
      keysPressedPending = 0;
      keysReleasedPending = 0;
      ++keyIdleFrames;
      keysActive = 0;
      keysActive |= keysHeld;
      keysActive |= keysPressed;
   }

   /**
    * Reads the menu rows from the file named by strings[27]: a row count, then seven bytes per
    * row.
    */
   private static void loadMenus() {
      try {
         DataInputStream stream;
         menuData = new byte[(stream = openResource(strings[27])).readUnsignedShort() * 7];
         stream.readFully(menuData);
         closeStream(stream);
      } catch (Exception ex) {
      }
   }

   /**
    * Sound pauses in every menu except menus 3 and 12.
    */
   private static void updateMenu() {
      if(menuId != 3 && menuId != 12) {
         soundPlayer.pause();
      }

      drawMenu();
      handleMenuInput();
   }

   /**
    * Switches to a menu, resets cheat progress and prepares it. Menu 3 frees the plane sprite,
    * leaves in-game mode, selects item 1 when progress[11] is 0, caches its background and starts
    * menu music once per playMenuMusic request. Menu 12 caches a background outside play, and menu
    * 15 marks in-game mode.
    */
   private static void openMenu(int menu, int selection) {
      menuId = menu;
      menuSelection = selection;
      cheatProgress = 0;
      if(menu == 3) {
         freeSprite(planeSprites[planeIndex]);
         inGameMenu = false;
         menuSelection = progress[11] == 0?1:0;
         prepareMenuBackground(true);
         if(playMenuMusic) {
            soundPlayer.playMusic(3);
            playMenuMusic = false;
            return;
         }
      } else if(menu == 12) {
         if(!inGameMenu) {
            prepareMenuBackground(true);
            return;
         }
      } else if(menu == 15) {
         inGameMenu = true;
      }
   }

   /**
    * Row-major access to menuData at seven bytes per row; the getters below read it unsigned or
    * signed.
    */
   private static void setMenuByte(int row, int column, int value) {
      menuData[row * 7 + column] = (byte)value;
   }

   private static int getMenuByte(int row, int column) {
      return menuData[row * 7 + column] & 0xff;
   }

   private static int getMenuSignedByte(int row, int column) {
      return menuData[row * 7 + column];
   }

   /**
    * Renders the menu's static parts, the backdrop and the unselected labels, into the ring
    * buffer, which drawMenuBackground then copies each frame. resetHighlight moves the highlight
    * bar to the top so it slides in.
    */
   private static void prepareMenuBackground(boolean resetHighlight) {
      setClip(bufferGraphics, 0, 0, 320, 240);
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, 320, 240);
      sprites[36].palette = 1;
      sprites[36].drawFrame(bufferGraphics, 0, 160, 120, 0, 0, 0);
      Graphics saved = graphics;
      graphics = bufferGraphics;
      drawMenuItems(false);
      if(resetHighlight) {
         highlightY = 0;
      }

      graphics = saved;
   }

   /**
    * Caches the difficulty screen backdrop in the ring buffer.
    */
   private static void prepareDifficultyBackground() {
      setClip(bufferGraphics, 0, 0, 320, 240);
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, 320, 240);
      sprites[36].palette = 1;
      sprites[36].drawFrame(bufferGraphics, 0, 160, 120, 0, 0, 0);
      Graphics saved = graphics;
      graphics = bufferGraphics;
      drawAnim(37, 4, 0L, 160, 94);
      graphics = saved;
   }

   /**
    * Caches the plane select backdrop and its fixed labels in the ring buffer.
    */
   private static void preparePlaneBackground() {
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, 320, 240);
      Graphics saved = graphics;
      graphics = bufferGraphics;
      drawAnim(37, 8, 0L, 160, 105);
      drawText(strings[87], 0, 10, 320, 512, false, 1);
      graphics.setClip(0, 0, 320, 240);
      drawText(strings[88], 182, 87, 320, 256, false, 1);
      drawText(strings[89], 182, 110, 320, 256, false, 1);
      graphics = saved;
   }

   /**
    * Until the title is dismissed, shows sprite 36 with blinking text; afterwards draws the live
    * menu items over the cached background.
    */
   private static void drawMenu() {
      if(!inGameMenu) {
         drawMenuBackground(0);
      } else {
         if(redraw) {
            redraw = false;
            drawGame(false);
            drawBackground(0);
         }

         drawMenuBackground(1);
         setClip(graphics, 0, 0, 320, 240);
      }

      if(titleDone == 0) {
         if(sprites[36] != null) {
            setClip(graphics, 0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            sprites[36].palette = 0;
            sprites[36].drawFrame(graphics, 0, 160, 120, 0, 0, 0);
            // The prompt shows for 5 frames out of every 10.
            if(blinkCounter++ % 10 < 5) {
               drawText(strings[74], 0, 150, 320, 512, false, 1);
               return;
            }
         }
      } else {
         drawMenuItems(true);
      }
   }

   private static void drawArrows(int leftX, int rightX, int y) {
      drawAnim(37, 11, frameCount, leftX, y);
      drawAnim(37, 10, frameCount, rightX, y);
   }

   /**
    * With bars 0, draws the full background: the cached ring-buffer image for the main menu and
    * the difficulty and plane screens, otherwise a fresh backdrop. With bars 1, draws black
    * 21-pixel bands at top and bottom and, in in-game menus, a heading in the top band.
    */
   private static void drawMenuBackground(int bars) {
      setClip(graphics, 0, 0, 320, 240);
      if(bars == 0 && titleDone != 0) {
         if(currentState != 3 && (currentState != 16 || subState != 3 && subState != 1)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            sprites[36].drawFrame(graphics, 0, 160, 120, 0, 0, 0);
         } else {
            drawImage(mapBuffer, 0, 0);
         }
      }

      if(bars == 0) {
         return;
      }

      fillBox(0, -1, 0, 0, 320, 21);
      fillBox(0, -1, 0, 219, 320, 21);
      if(inGameMenu) {
         if(state == 12) {
            drawText(strings[213], 0, (21 - lineHeight) / 2, 320, 512, false, 1);
            return;
         }

         if(menuId == 12) {
            drawText(strings[215], 0, (21 - lineHeight) / 2, 320, 512, false, 1);
            return;
         }

         if(state == 3) {
            drawText(strings[62], 0, (21 - lineHeight) / 2, 320, 512, false, 1);
         }
      }
   }

   /**
    * Draws the items of menuId, labelled with strings[211 + text id]. live false is the static
    * pass drawn into the cached background; live true draws the selected item with its easing
    * highlight bar, plus every label in game. Items with text id 0 are hidden while progress[11]
    * is 0, and the item showing strings[214] is hidden without ExtraScreen.
    */
   private static void drawMenuItems(boolean live) {
      setClip(graphics, 0, 0, 320, 240);
      int y = 49;
      int step = 17;
      int count;
      int itemCount = count = getMenuByte(menuId, 5);
      if(inGameMenu) {
         // In game, rows 14 pixels apart are centred in a framed box; with 4 items the first row
         // is at (240 - 44 - 9) / 2 = 93.
         y = (240 - count * 11 - (count - 1) * 3) / 2;
         step = 14;
         fillBox(0, 16777215, 0, y - 10, 320, count * 11 + (count - 1) * 3 + 20);
      } else if(!inGameMenu && getMenuByte(menuId + 1, 4) == 3) {
         // A menu whose first item is an option (kind 3) spaces rows 30 apart under strings[215]:
         // with 3 items and lineHeight 11, 40 + (153 - 33 - 38) / 2 = 81.
         y = 40 + (153 - count * lineHeight - (count - 1) * (30 - lineHeight)) / 2;
         step = 30;
         drawText(strings[215], 0, 35, 320, 512, false, 1);
      }

      if(!live) {
         int anim = 4;
         if(menuId == 3) {
            anim = 6;
            if(progress[11] == 0) {
               --anim;
            }
         }

         drawAnim(37, anim, 0L, 160, y);
      }

      if(!ExtraScreen.isAvailable() && !inGameMenu) {
         y += 0;
      }

      int portalY = 0;
      for(int i = 0; i < itemCount; ++i) {
         int row;
         int textId = getMenuByte(row = menuId + 1 + i, 0);
         int kind = getMenuByte(row, 4);
         int itemPalette = 0;
         if((textId + 8 != 8 || progress[11] != 0) && (ExtraScreen.isAvailable() || 203 + textId + 8 != 214)) {
            String label = strings[203 + textId + 8];
            int variant;
            // ExtraScreen can supply a variant label for its own menu entry.
            if((variant = ExtraScreen.getVariant()) != -1 && textId + 8 == 11) {
               if(variant == 1) {
                  label = strings[203 + textId + 199 - 214 + 8];
               } else if(variant == 2) {
                  label = strings[203 + textId + 200 - 214 + 8];
               }
            }

            // Option items show their current value: vibration on or off, or the volume bucketed
            // against TimerThread's volume steps, with an unknown value reset to off.
            if(kind == 3) {
               if(textId + 8 == 17) {
                  int option = vibrationOn?0:1;
                  label = new StringBuffer().append(label).append(" : ").append(strings[203 + option]).toString();
               } else if(textId + 8 == 16) {
                  String level;
                  if(volume == TimerThread.volumeOff) {
                     level = strings[204];
                  } else if(volume <= TimerThread.volumeLow) {
                     level = strings[70];
                  } else if(volume <= TimerThread.volumeMedium) {
                     level = strings[71];
                  } else if(volume <= TimerThread.volumeHigh) {
                     level = strings[72];
                  } else {
                     volume = TimerThread.volumeOff;
                     level = strings[204];
                  }

                  label = new StringBuffer().append(label).append(" : ").append(level).toString();
               }
            }

            if(ExtraScreen.isAvailable() && textId + 8 == 11) {
               itemPalette = 2;
               highlightText = true;
            }

            if(live && menuSelection == i) {
               itemPalette = 1;
               if(ExtraScreen.isAvailable() && textId + 8 == 11) {
                  highlightText = true;
               }

               drawAnim(37, 3, 0L, 160, y);
               drawText(label, 0, y, 320, 512, false, 1);
               drawAnim(37, 1, frameCount, 160, y);
               drawAnim(37, 0, frameCount, 160, highlightY);
               if(highlightY != y) {
                  highlightY += (y - highlightY) / 2;
               }
            }

            if(!live || inGameMenu) {
               drawAnim(37, 2, 0L, 160, y);
               drawText(label, 0, y, 320, 512, false, itemPalette);
            }

            if(ExtraScreen.isAvailable() && textId + 8 == 11) {
               portalY = y;
               highlightText = false;
            }

            y += step;
         }
      }

      if(ExtraScreen.isAvailable() && saveData[177] == 1 && live && menuId == 3) {
         drawAnim(37, 16, frameCount, 260, portalY);
      }

      drawSoftKeys(false, 255, 255);
   }

   /**
    * Draws soft key labels along the bottom: frame ids from sprite 20, 255 for none, 100 and 101
    * for text strings. When not fixed, the ids come from bytes 2 and 3 of the selected item's row,
    * with 2 and 3 mapped to frames 93 and 95 and any right value other than 255 mapped to 94.
    */
   private static void drawSoftKeys(boolean fixed, int left, int right) {
      sprites[20].palette = 1;
      if(!fixed) {
         left = getMenuByte(menuId + 1 + menuSelection, 2);
         right = getMenuByte(menuId + 1 + menuSelection, 3);
         if(left == 2) {
            left = 93;
         }

         if(left == 3) {
            left = 95;
         }

         if(right != 255) {
            right = 94;
         }
      }

      int leftX = 310;
      if(left == 93) {
         leftX = 308;
      }

      if(left != 255) {
         if(left == 100) {
            drawText(strings[44], -1, 229, 320, 768, false, 1);
         } else {
            sprites[20].drawFrame(graphics, left, leftX, 229, 0, 0, 0);
         }
      }

      if(right != 255) {
         if(right == 101) {
            drawText(strings[206], 0, 229, 320, 256, false, 1);
         } else {
            sprites[20].drawFrame(graphics, right, 0, 229, 0, 0, 0);
         }
      }

      sprites[20].palette = 0;
   }

   /**
    * Until the title is dismissed by 2064 (key code 5 or KEY_NUM5) nothing else happens. After
    * that, up and down move the selection with wrap, skipping hidden items, and confirm or back
    * are stored in menuAction and then handled: kind 1 opens a submenu, kind 2 runs the action in
    * byte 5, kind 3 cycles an option value.
    */
   private static void handleMenuInput() {
      if(titleDone == 0) {
         if(isPressed(2064)) {
            titleDone = 1;
            sprites[36].setAnimation(0);
            sprites[36].palette = 1;
         }
         return;
      }

      int count = getMenuByte(menuId, 5);
      int row;
      int kind = getMenuByte(row = menuId + menuSelection + 1, 4);
      if(menuInputEnabled) {
         if(isPressed(16386)) {
            // Without ExtraScreen, moving down from the item with text id + 8 of 10 skips the
            // hidden item after it; moving up from 12 does the same.
            if(!ExtraScreen.isAvailable() && menuId == 3 && getMenuByte(menuId + menuSelection + 1, 0) + 8 == 10) {
               ++menuSelection;
            }

            // Adding count keeps the modulo non-negative. One more step skips the item that is
            // hidden while progress[11] is 0.
            menuSelection = (menuSelection + 1 + count) % count;
            if(getMenuByte(menuId + menuSelection + 1, 0) + 8 == 8 && progress[11] == 0) {
               menuSelection = (menuSelection + 1 + count) % count;
            }
         }

         if(isPressed(257)) {
            if(!ExtraScreen.isAvailable() && menuId == 3 && getMenuByte(menuId + menuSelection + 1, 0) + 8 == 12) {
               --menuSelection;
            }

            menuSelection = (menuSelection - 1 + count) % count;
            if(getMenuByte(menuId + menuSelection + 1, 0) + 8 == 8 && progress[11] == 0) {
               menuSelection = (menuSelection - 1 + count) % count;
            }
         }

         if(isPressed(526352)) {
            menuAction = 526352;
         }

         if(isPressed(262144)) {
            menuAction = 262144;
         }
      }

      if(menuAction == 526352) {
         menuAction = 0;
         if(!inGameMenu) {
            soundPlayer.pause();
         }

         if(kind != 3) {
            requestSound(0);
         }

         switch(kind) {
         case 1:
            {
               int submenu;
               // The submenu's header records this menu and selection; back uses them to return.
               setMenuByte(submenu = getMenuByte(row, 5), 3, menuId);
               setMenuByte(submenu, 4, menuSelection);
               openMenu(submenu, 0);
               applyMenuItem(false);
               break;
            }
         case 2:
            {
               switch(getMenuByte(row, 5)) {
               case 0:
                  state = 7;
                  subState = 1;
                  redraw = true;
                  break;
               case 1:
                  state = 16;
                  jumpToMissionSelect = false;
                  difficulty = 1;
                  if(progress[11] != 0) {
                     subState = 0;
                  } else {
                     subState = 1;
                     prepareDifficultyBackground();
                  }

                  quickStart = false;
                  difficulty = 1;
                  applyMenuItem(false);
                  break;
               case 2:
                  state = 7;
                  subState = 0;
                  redraw = true;
                  break;
               case 3:
                  state = 12;
                  redraw = true;
                  break;
               case 4:
                  state = 13;
                  subState = 0;
                  break;
               case 5:
                  state = 14;
                  // -106 starts the high score rows off screen for their slide-in.
                  subState = -106;
                  break;
               case 6:
                  freeSprite(36);
                  ExtraScreen.open(strings[86], 0);
                  state = 15;
                  saveData[177] = 0;
                  syncSave(true);
                  break;
               case 7:
                  state = 16;
                  subState = 6;
                  jumpToMissionSelect = true;
                  break;
               default:
                  break;
               }

               applyMenuItem(true);
               break;
            }
         case 3:
            {
               int current = getMenuByte(row, 6);
               int optionCount = getMenuByte(getMenuByte(row, 5), 5);
               // Cycles the option value through the item count of the option menu named in byte
               // 5.
               setMenuByte(row, 6, (current + 1 + optionCount) % optionCount);
               applyMenuItem(true);
               break;
            }
         default:
            break;
         }
      }

      if(menuAction == 262144) {
         menuAction = 0;
         applyMenuItem(false);
         // Only a positive parent is opened; the main menu stays where it is.
         int parent = getMenuSignedByte(menuId, 3);
         if(parent > 0) {
            openMenu(parent, 0);
         }
      }
   }

   /**
    * Applies the selected item. When confirmed it acts by absolute menu row: 5 resets mission and
    * level, 13 steps the volume off, low, medium, high and back to off, 14 toggles vibration and
    * saves, 16 resumes play. When not confirmed, leaving menu 15 resumes play with any remembered
    * music, and leaving menu 12 in game redraws the frame.
    */
   private static void applyMenuItem(boolean confirmed) {
      int row = menuId + 1 + menuSelection;
      if(confirmed) {
         switch(row) {
         case 5:
            missionIndex = 0;
            levelIndex = 0;
            break;
         case 13:
            if(volume == TimerThread.volumeOff) {
               volume = TimerThread.volumeLow;
            } else if(volume == TimerThread.volumeLow) {
               volume = TimerThread.volumeMedium;
            } else if(volume == TimerThread.volumeMedium) {
               volume = TimerThread.volumeHigh;
            } else if(volume == TimerThread.volumeHigh) {
               volume = TimerThread.volumeOff;
            }

            if(volume != TimerThread.volumeOff) {
               soundPlayer.playMusic(0);
            }

            if(!inGameMenu) {
               prepareMenuBackground(false);
            }
            break;
         case 14:
            vibrationOn = !vibrationOn;
            if(!inGameMenu) {
               prepareMenuBackground(false);
            }

            syncSave(true);
            break;
         case 16:
            state = 5;
            inGameMenu = false;
            if(resumeSound >= 0) {
               soundPlayer.playMusic(resumeSound);
               resumeSound = -1;
            }
            break;
         default:
            break;
         }
         return;
      }

      if(menuId == 15) {
         state = 5;
         if(resumeSound >= 0) {
            soundPlayer.playMusic(resumeSound);
            resumeSound = -1;
         }

         inGameMenu = false;
         return;
      }

      if(menuId == 12 && inGameMenu) {
         redraw = true;
      }
   }

   /**
    * True when any bit of mask was newly pressed this frame, so a mask that ORs several keys
    * accepts any of them.
    */
   public static boolean isPressed(int mask) {
      if((keysPressed & mask) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Lays out and draws text with font sprite 20 and returns the y after the last line << 16 | x +
    * widest line. '^' breaks a line, '|' plus a digit switches palette, '$' is ignored, and lines
    * wrap at the last fitting space or '.'. Align 768 right-aligns and 512 centres; any 0xf000 bit
    * uses a 10-pixel step and draws nothing. Palette -2 only collects lines in wrappedText. paged
    * starts at textStart and stops after four lines, returning 0.
    */
   public static int drawText(String text, int x, int y, int width, int align, boolean paged, int palette) {
      wrappedText = "";
      int savedPalette = sprites[20].palette;
      if(palette >= 0) {
         sprites[20].palette = palette;
      }

      if(text == null) {
         return y;
      }

      int length = text.length();
      int lineStart = 0;
      int pos = 0;
      if(paged) {
         pos = textStart;
         lineStart = textStart;
      }

      int charWidth = 0;
      int fontMode = align & 0xf000;
      int hAlign = align & 0xf00;
      // lineHeight is refreshed from the font on every call, and other code reads it for layout.
      lineHeight = sprites[20].getModuleHeight(0);
      int lineStep = fontMode == 0?lineHeight:10;
      int maxWidth = 0;
      int lineCount = 0;
      while(lineStart < length) {
         int lineWidth = 0;
         int breakPos = pos + 1;
         int breakWidth = 0;
         // measure one line, breaking at '^', at width overflow or after a space/dot
         while(pos < length) {
            char ch;
            if((ch = text.charAt(pos)) == '^') {
               ++pos;
               break;
            }

            if(ch == '|') {
               pos += 2;
               continue;
            }

            if(ch == '$') {
               ++pos;
               continue;
            }

            if(fontMode == 0) {
               if(ch >= '!' && ch <= 'z') {
                  // Glyph widths are the module width minus one pixel; spaces and characters
                  // without a glyph take 4.
                  charWidth = sprites[20].getModuleWidth(ch - 33) - 1;
               } else if(ch >= '\u00a1' && ch <= '\u00ff') {
                  charWidth = sprites[20].getModuleWidth(latinGlyphs[ch - 161]) - 1;
               } else if(ch == '\u0141') {
                  charWidth = sprites[20].getModuleWidth(133) - 1;
               } else if(ch == '\u0104') {
                  charWidth = sprites[20].getModuleWidth(127) - 1;
               } else if(ch == '\u0106') {
                  charWidth = sprites[20].getModuleWidth(130) - 1;
               } else if(ch == '\u0179') {
                  charWidth = sprites[20].getModuleWidth(131) - 1;
               } else if(ch == '\u0118') {
                  charWidth = sprites[20].getModuleWidth(128) - 1;
               } else if(ch == '\u015a') {
                  charWidth = sprites[20].getModuleWidth(129) - 1;
               } else if(ch == '\u017b') {
                  charWidth = sprites[20].getModuleWidth(132) - 1;
               } else if(ch == '\u0130') {
                  charWidth = sprites[20].getModuleWidth(123) - 1;
               } else if(ch == '\u015e') {
                  charWidth = sprites[20].getModuleWidth(124) - 1;
               } else if(ch == '\u011e') {
                  charWidth = sprites[20].getModuleWidth(122) - 1;
               } else if(ch == '\u0160') {
                  charWidth = sprites[20].getModuleWidth(136) - 1;
               } else if(ch == '\u010c') {
                  charWidth = sprites[20].getModuleWidth(139) - 1;
               } else if(ch == '\u017d') {
                  charWidth = sprites[20].getModuleWidth(147) - 1;
               } else if(ch == '\u0147') {
                  charWidth = sprites[20].getModuleWidth(142) - 1;
               } else if(ch == '\u0158') {
                  charWidth = sprites[20].getModuleWidth(144) - 1;
               } else if(ch == '\u016e') {
                  charWidth = sprites[20].getModuleWidth(145) - 1;
               } else if(ch == '\u0164') {
                  charWidth = sprites[20].getModuleWidth(143) - 1;
               } else if(ch == '\u010e') {
                  charWidth = sprites[20].getModuleWidth(140) - 1;
               } else if(ch == '\u011a') {
                  charWidth = sprites[20].getModuleWidth(141) - 1;
               } else if(ch == '\u011a') {
                  charWidth = sprites[20].getModuleWidth(141) - 1;
               } else if(ch == '\u0143') {
                  charWidth = sprites[20].getModuleWidth(149) - 1;
               } else if(ch == '\u2122') {
                  charWidth = 4;
               } else if(ch >= '\u0410' && ch <= '\u042f') {
                  charWidth = sprites[20].getModuleWidth(cyrillicGlyphs[ch - 1040]) - 1;
               } else if(ch == '{') {
                  charWidth = sprites[20].getModuleWidth(97) - 1;
               } else {
                  charWidth = 4;
               }
            }

            if((lineWidth += charWidth) <= width) {
               if(ch == ' ') {
                  breakPos = pos;
                  // A space is a break point; the width kept for that line is the width up to and
                  // including the space, minus 5.
                  breakWidth = lineWidth - 5;
               } else if(ch == '.') {
                  breakPos = pos;
                  breakWidth = lineWidth;
               }

               ++pos;
               continue;
            }

            // On overflow without a break point the overflowing character stays on this line;
            // otherwise the line ends at the break and the next one starts after it.
            if(pos > 0) {
               ++pos;
            }

            if(breakWidth > 0) {
               lineWidth = breakWidth;
               pos = breakPos + 1;
            }
            break;
         }

         if(palette == -2) {
            if(pos < length) {
               // Drops the line's last character, the '^' or the break character, before adding
               // the line.
               wrappedText = new StringBuffer().append(wrappedText).append(text.substring(lineStart, pos - 1)).append("^").toString();
            } else {
               wrappedText = new StringBuffer().append(wrappedText).append(text.substring(lineStart, pos)).toString();
            }

            lineStart = pos;
         } else {
            // Lines far above or below the screen are not drawn but still advance y.
            if(y >= -lineStep && y <= 240 + lineStep) {
               int drawX = x;
               if(hAlign == 768) {
                  drawX += width - lineWidth;
               } else if(hAlign == 512) {
                  drawX += (width - lineWidth) / 2;
               }

               int glyph;
               // Drawing of a line stops at a '^'.
               for(int i = lineStart; i < pos && (glyph = text.charAt(i) & 0xffff) != 94; ++i) {
                  if(glyph == 124) {
                     sprites[20].palette = text.charAt(i + 1) - 48;
                     ++i;
                  } else if(glyph != 36) {
                     if(fontMode == 0) {
                        if(glyph < 128) {
                           if(glyph >= 33 && glyph <= 122) {
                              glyph -= 33;
                           } else {
                              if(glyph != 123) {
                                 drawX += 4;
                                 continue;
                              }

                              glyph = 97;
                           }
                        } else if(glyph >= 161 && glyph <= 255) {
                           glyph = latinGlyphs[glyph - 161];
                        } else if(glyph == 321) {
                           glyph = 133;
                        } else if(glyph == 260) {
                           glyph = 127;
                        } else if(glyph == 262) {
                           glyph = 130;
                        } else if(glyph == 377) {
                           glyph = 131;
                        } else if(glyph == 280) {
                           glyph = 128;
                        } else if(glyph == 346) {
                           glyph = 129;
                        } else if(glyph == 379) {
                           glyph = 132;
                        } else if(glyph == 304) {
                           glyph = 123;
                        } else if(glyph == 350) {
                           glyph = 124;
                        } else if(glyph == 286) {
                           glyph = 122;
                        } else if(glyph == 352) {
                           glyph = 136;
                        } else if(glyph == 268) {
                           glyph = 139;
                        } else if(glyph == 381) {
                           glyph = 147;
                        } else if(glyph == 327) {
                           glyph = 142;
                        } else if(glyph == 344) {
                           glyph = 144;
                        } else if(glyph == 366) {
                           glyph = 145;
                        } else if(glyph == 356) {
                           glyph = 143;
                        } else if(glyph == 270) {
                           glyph = 140;
                        } else if(glyph == 282) {
                           glyph = 141;
                        } else if(glyph == 323) {
                           glyph = 149;
                        } else if(glyph == 8482) {
                           glyph = 0;
                        } else if(glyph >= 1040 && glyph <= 1071) {
                           glyph = cyrillicGlyphs[glyph - 1040];
                        } else {
                           glyph = 0;
                        }
                     }

                     // Nothing is drawn on rows above 0, and glyphs left of 0 only advance the
                     // pen.
                     if(y >= 0 && fontMode == 0) {
                        if(drawX >= 0) {
                           if(highlightText) {
                              sprites[20].palette = 2;
                           }

                           sprites[20].drawFrame(graphics, glyph, drawX, y, 0, 0, 0);
                        }

                        drawX += sprites[20].getModuleWidth(glyph) - 1;
                     }
                  }
               }
            }

            lineStart = pos;
            y += lineStep;
            maxWidth = maxWidth < lineWidth?lineWidth:maxWidth;
            if(paged) {
               ++lineCount;
               if(lineStart >= length) {
                  textEnd = pos;
                  textFinished = true;
               }

               // Four lines fill a dialog page, and textEnd records where the next page starts.
               if(lineCount == 4) {
                  textEnd = pos;
                  sprites[20].palette = savedPalette;
                  return 0;
               }
            }
         }
      }

      sprites[20].palette = savedPalette;
      return y << 16 | x + maxWidth;
   }

   /**
    * Puts ", " between groups of three digits and prefixes '-' for negatives: 1234567 gives "1,
    * 234, 567" and 0 gives "0".
    */
   private static String formatNumber(int value) {
      String separator = ", ";
      String result = "";
      int rest = value;
      if(value <= 0) {
         rest = -rest;
      }

      int digits = 0;
      do {
         if(digits == 3) {
            result = new StringBuffer().append(separator).append(result).toString();
            digits = 0;
         }

         result = new StringBuffer().append(rest % 10).append(result).toString();
         ++digits;
      } while((rest /= 10) > 0);

      if(value < 0) {
         result = new StringBuffer().append("-").append(result).toString();
      }

      return result;
   }

   /**
    * Converts an 8.8 world point to a tile (shift by 8, then by 4) and reports whether the cell's
    * low five flag bits are nonzero. Points off the map are not solid.
    */
   public static boolean isSolid(int x, int y) {
      int col = x >> 8 >> 4;
      int row = y >> 8 >> 4;
      int tile;
      if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         tile = mapData[mapDataOffset + (row * mapWidth + col << 1)] & 0x1f;
      } else {
         tile = 0;
      }

      if(tile == 0) {
         return false;
      }

      return true;
   }

   /**
    * The raw tileset holds three little-endian sizes (header, body, palette), then the header, the
    * body, two bytes and the palettes back to back. The image is rebuilt as header, chosen
    * palette, body, so paletteIndex 1 takes the second palette.
    */
   private static Image createTileImage(byte[] data, int paletteIndex) {
      int headerSize = readShortLE(data, 0);
      int bodySize = readShortLE(data, 2);
      int paletteSize = readShortLE(data, 4);
      byte[] png = new byte[headerSize + bodySize + paletteSize];
      System.arraycopy(data, 6, png, 0, headerSize);
      System.arraycopy(data, 6 + headerSize, png, headerSize + paletteSize, bodySize);
      System.arraycopy(data, 6 + headerSize + bodySize + 2 + paletteIndex * paletteSize, png, headerSize, paletteSize);
      return Image.createImage(png, 0, headerSize + paletteSize + bodySize);
   }

   /**
    * Runs the six-letter name entry. Key code 4 moves right over a filled letter, key code 7
    * deletes (stepping back from an empty slot), key code 6 stores a non-empty name in progress,
    * inserts the high score and saves, and other keys type letters. One second after typing, the
    * cursor advances by itself.
    */
   private static void updateNameEntry() {
      if(nameChars[0] != '\0') {
         drawSoftKeys(true, 99, 94);
      } else {
         drawSoftKeys(true, 255, 255);
      }

      fillBox(5325117, -1, 128, 140, 64, 16);
      for(int i = 0; i < 6; ++i) {
         nameDisplay[i] = nameChars[i];
         drawText(String.valueOf(nameDisplay[i]), 130 + i * 10, 141, 320, 256, false, 1);
         if(i == nameCursor && frameCount % 12L >= 6L) {
            drawText("-", 130 + i * 10, 148, 320, 256, false, 1);
         }
      }

      if(lastKey != 0) {
         if((lastKey & 8) != 0) {
            if(nameChars[nameCursor] != '\0') {
               ++nameCursor;
               if(nameCursor > 5) {
                  nameCursor = 5;
               } else {
                  nameLastKey = 0;
               }

               nameAutoAdvance = false;
            }
         } else if((lastKey & 0x40000) != 0) {
            nameLastKey = 0;
            if(nameChars[nameCursor] == '\0' && nameCursor > 0) {
               --nameCursor;
            }

            nameChars[nameCursor] = '\0';
            nameAutoAdvance = true;
            if(nameCursor < 0) {
               nameCursor = 0;
            }
         } else if((lastKey & 0x80000) != 0) {
            if(nameChars[0] == '\0') {
               return;
            }

            nameLastKey = 0;
            for(int i = 0; i < 6; ++i) {
               progress[14 + i] = (byte)nameChars[i];
            }

            checkHighScore(true);
            syncSave(true);
            redraw = true;
            enteringName = false;
            keysPressed = 0;
            clearKeys();
         } else if((lastKey & ~0xc0038) != 0) {
            // 0xc0038 holds key codes 4, 5, 6 and 7 and bit 32, none of which type a letter.
            typeLetter(6);
         }

         nameTime = System.currentTimeMillis();
         lastKey = 0;
         return;
      }

      long now;
      if((now = System.currentTimeMillis()) - nameTime > 1000L) {
         if(nameCursor < 5 && nameChars[nameCursor] != '\0' && nameAutoAdvance) {
            nameAutoAdvance = false;
            ++nameCursor;
            nameLastKey = 0;
         }

         nameTime = now;
      }
   }

   /**
    * A key different from the last one moves to the next slot and writes its letter. The same key
    * again steps the current letter forward, starting from the key's own letter, so pressing C
    * twice on an empty slot gives C, then D.
    */
   private static void typeLetter(int maxLength) {
      nameAutoAdvance = true;
      if((lastKey & nameLastKey) == 0 && nameLastKey != 0) {
         if(nameCursor < maxLength - 1) {
            ++nameCursor;
            nameChars[nameCursor] = alphabet[lastLetter];
            nameLastKey = lastKey;
         }
      } else {
         if(nameLastKey == 0 && alphabet[lastLetter] != nameChars[nameCursor]) {
            nameChars[nameCursor] = (char)(alphabet[lastLetter] - 1);
         }

         ++nameChars[nameCursor];
         if(nameChars[nameCursor] == alphabet[lastLetter]) {
            nameChars[nameCursor] = alphabet[lastLetter];
         }

         nameLastKey = lastKey;
      }

      lastKey = 0;
   }

   /**
    * Reads up to six name bytes, stopping at the first zero.
    */
   private static String readName(byte[] data, int offset) {
      char[] name = new char[6];
      int length;
      for(length = 0; length < 6 && data[offset + length] != 0; ++length) {
         name[length] = (char)data[offset + length];
      }

      return String.valueOf(name, 0, length);
   }

   /**
    * Marks the current level complete. Since its bit 0 is then set, it also sets bit 0x20 in the
    * byte after it and starts unlockTimer. Returns whether all nine levels are complete.
    */
   static boolean completeLevel() {
      int index = levelSaveIndex[levelIndex];
      int bit = levelSaveBit[levelIndex];
      progress[index] = (byte)(progress[index] | 1 << bit);
      int unlockNext = 0;
      if(levelIndex == 0) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      } else if(levelIndex == 1) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      } else if(levelIndex == 2) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      } else if(levelIndex == 3) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      } else if(levelIndex == 4) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      } else if(levelIndex == 5) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      } else if(levelIndex == 6) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      } else if(levelIndex == 7) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      } else if(levelIndex == 8) {
         unlockNext = (progress[index] & 1) == 1?1:0;
      }

      if(unlockNext != 0) {
         progress[index + 1] = (byte)(progress[index + 1] | 0x20);
         unlockTimer = 12;
      }

      return allLevelsComplete();
   }

   private static boolean allLevelsComplete() {
      boolean complete = true;
      for(int i = 0; i < 9; ++i) {
         int index = levelSaveIndex[i];
         int bit = levelSaveBit[i];
         if((progress[index] & 1 << bit) == 0) {
            complete = false;
            break;
         }
      }

      return complete;
   }

   /**
    * Fresh progress: only level 0 unlocked, difficulty 1, and no plane, continues or special
    * count.
    */
   private static void resetProgress() {
      progress = new byte[56];
      progress[0] = 32;
      progress[9] = 1;
      progress[10] = 0;
      progress[11] = 0;
      progress[13] = 0;
      planeIndex = 0;
      continues = 0;
      difficulty = 1;
   }

   /**
    * Copies between the working arrays and the record image: progress at 0, high scores at 56 and
    * the fourth-plane lock at 176.
    */
   private static void copySave(boolean load) {
      if(load) {
         System.arraycopy(saveData, 0, progress, 0, 56);
      } else {
         System.arraycopy(progress, 0, saveData, 0, 56);
      }

      if(load) {
         System.arraycopy(saveData, 56, highScores, 0, 120);
      } else {
         System.arraycopy(highScores, 0, saveData, 56, 120);
      }

      if(load) {
         fourthPlaneLocked = saveData[176] == 1;
         return;
      }

      saveData[176] = fourthPlaneLocked?(byte)1:(byte)0;
   }

   /**
    * Opens the record store and creates record 1 with defaults on first run. With save true it
    * stores the current settings and progress. With false it loads them, resets progress if every
    * level was complete, and resumes at the first incomplete level. Errors are swallowed after an
    * attempt to close the store.
    */
   static void syncSave(boolean save) {
      try {
         recordStore = RecordStore.openRecordStore("/AirStrike", true);
         if(recordStore.getNumRecords() < 1) {
            // RMS record ids start at 1, so this empty record becomes record 1.
            recordStore.addRecord(null, 0, 0);
            slotCounter = 0;
            // Writes fresh progress at offsets 0, 56 and 112; the high-score defaults below then
            // overwrite bytes 56 to 175.
            while(slotCounter < 3) {
               resetProgress();
               for(int i = 0; i < progress.length; ++i) {
                  saveData[slotCounter * progress.length + i] = progress[i];
               }

               ++slotCounter;
            }

            slotCounter = 0;
            for(int i = 0; i < 10; ++i) {
               saveData[56 + i * 12] = 1;
               saveData[56 + i * 12 + 1] = (byte)(Math.abs(random.nextInt()) % 3);
               char[][] defaultNames = {{'A', 'C', 'E', '\0', '\0', '\0'}, {'M', 'A', 'V', '\0', '\0', '\0'}, {'G', 'O', 'O', 'S', 'E', '\0'}, {'V', 'I', 'P', 'E', 'R', '\0'}, {'I', 'C', 'E', 'M', 'A', 'N'}, {'J', 'E', 'S', 'T', 'E', 'R'}, {'H', 'O', 'L', 'L', 'Y', '\0'}, {'H', 'A', 'W', 'K', '\0', '\0'}, {'R', 'O', 'O', 'K', 'I', 'E'}, {'W', 'O', 'L', 'F', '\0', '\0'}};
               byte[] name = new byte[6];
               for(int j = 0; j < 6; ++j) {
                  name[j] = (byte)defaultNames[i][j];
               }

               System.arraycopy(name, 0, saveData, 56 + i * 12 + 2, 6);
               int[] defaultScores = {100000, 90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 10000};
               writeInt(saveData, 56 + i * 12 + 2 + 6, defaultScores[i]);
            }

            saveData[176] = 1;
            saveData[177] = 1;
            saveData[178] = 1;
            saveData[179] = 0;
            saveData[180] = 1;
            recordStore.setRecord(1, saveData, 0, saveData.length);
         }

         if(save) {
            progress[12] = (byte)lives;
            progress[13] = (byte)GameObject.specialCount;
            progress[10] = (byte)planeIndex;
            progress[11] = (byte)continues;
            progress[9] = (byte)difficulty;
            saveData[180] = (byte)(vibrationOn?1:0);
            copySave(false);
            recordStore.setRecord(1, saveData, 0, saveData.length);
         } else if(recordStore.getNumRecords() > 0) {
            recordStore.getRecord(1, saveData, 0);
            copySave(true);
            // A finished game starts over from fresh progress on the next load.
            if(allLevelsComplete()) {
               resetProgress();
            }

            int level;
            // Resumes at the first level whose completion bit is clear, or 9 if every bit is set.
            for(level = 0; level < 9; ++level) {
               int index = levelSaveIndex[level];
               int bit = levelSaveBit[level];
               if((progress[index] & 1 << bit) == 0) {
                  break;
               }
            }

            levelIndex = level;
            planeIndex = progress[10];
            lives = progress[12];
            continues = progress[11];
            difficulty = progress[9];
            GameObject.specialCount = progress[13];
            vibrationOn = saveData[180] == 1;
         }

         recordStore.closeRecordStore();
      } catch (Exception ex) {
         try {
            recordStore.closeRecordStore();
         } catch (Exception closeEx) {
         }
      }
   }

   /**
    * Runs on the game thread between frames. A queued stop is handled alone, and stopSound also
    * cancels any queued sound.
    */
   private static void processSound() {
      if(pendingStop != -1) {
         soundPlayer.stop();
         pendingStop = -1;
         return;
      }

      if(pendingSound != -1) {
         soundPlayer.play(pendingSound);
         pendingSound = -1;
      }
   }

   private static void loadSound(int index) {
      TimerThread.loadSound(index);
   }

   private static void releaseSound(int index) {
      TimerThread.sounds[index] = null;
   }

   /**
    * Queues a sound only when volume is not zero and its id is above currentSound, so a lower id
    * cannot replace one that is playing.
    */
   public static void requestSound(int sound) {
      if(volume != 0 && sound > currentSound) {
         pendingSound = sound;
         return;
      }
   }

   /**
    * Queues a stop and cancels any queued sound.
    */
   public static void stopSound() {
      pendingStop = 0;
      pendingSound = -1;
   }

   /**
    * Called on suspension: remembers the playing sound for resumeGame and pauses the player.
    */
   protected static void pauseGame() {
      interrupted = true;
      if(currentSound != -1) {
         resumeSound = currentSound;
      }

      soundPlayer.pause();
   }

   /**
    * Restarts timing and clears input so the pause is not seen as elapsed time or held keys. Play
    * that may pause goes to the in-game menu; otherwise, after an interruption, the remembered
    * music resumes unless the current screen keeps sound paused. Setting interrupted makes the
    * next paint clear the screen and keys.
    */
   static void resumeGame() {
      frameStart = System.currentTimeMillis();
      nameTime = System.currentTimeMillis();
      TimerThread.lastTime = System.currentTimeMillis();
      keysPressed = 0;
      keysReleasedFrame = 0;
      keysHeld = 0;
      keysPressedPending = 0;
      keysReleasedPending = 0;
      redraw = true;
      if(state == 4) {
         counter = 5;
      }

      if(state == 5 && canPause) {
         state = 3;
         openMenu(15, 0);
         soundPlayer.pause();
      } else if(interrupted) {
         // These screens, music id 2 outside state 6, and music id 1 outside states 5 and 6 stay
         // paused.
         if(state == 3 && inGameMenu || state == 12 || state == 7 || state == 13 || state == 16 || state == 14 || state == 4 || state == 19 || state == 15 || resumeSound == 2 && state != 6 || resumeSound == 1 && state != 6 && state != 5) {
            soundPlayer.pause();
         } else if(resumeSound >= 0) {
            soundPlayer.playMusic(resumeSound);
            resumeSound = -1;
         }
      }

      interrupted = true;
   }

   /**
    * Compares this frame's start with the previous one. On a gap it runs pause and resume back to
    * back, which opens the in-game menu during play.
    */
   private void checkInterrupt() {
      // a long gap between frames means the application was suspended
      if(frameStart - lastFrameTime > 1000L && !interrupted) {
         pauseGame();
         resumeGame();
      }

      lastFrameTime = frameStart;
   }

   /**
    * Value shown at tally step step of steps: step times target / steps, capped at target. For a
    * target of 25 over 10 steps, step 3 shows 6 and step 10 shows 20; the exact 25 appears once
    * the line is complete. Targets below steps count up by 1.
    */
   private static int countUp(int target, int step, int steps) {
      if(target == 0) {
         return target;
      }

      if(target < steps) {
         steps = target;
      }

      int value;
      if((value = step * (target / steps)) > target) {
         return target;
      }

      return value;
   }

   /**
    * Opens a resource by absolute path through the Object class's getResourceAsStream.
    */
   private static DataInputStream openResource(String name) {
      return new DataInputStream(new Object().getClass().getResourceAsStream(name));
   }

   /**
    * Closes without reporting errors and then collects garbage, since loading steps run back to
    * back.
    */
   private static void closeStream(InputStream stream) {
      try {
         stream.close();
      } catch (Exception ex) {
      }

      collectGarbage();
   }
}
