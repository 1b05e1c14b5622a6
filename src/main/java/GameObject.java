/*
 * Runs every actor in one pool of reusable slots, GameCanvas.objects, and keeps the game state
 * they share in static fields. Each frame, update() dispatches on the scene type to the camera,
 * spawner, mission-end, script-trigger, player, wingman, enemy or effect logic, and draw()
 * renders. Movement is split: ground objects follow the map and only shift on a looping camera
 * jump, while flying objects also move with the camera each frame. Enemies, bullets and pickups
 * hurt one another through damage(), kill(), hurtPlayer() and effect(). Scripts run from
 * updateScript() while a type-4 trigger holds the game. The last checkpoint's counters are saved
 * for resetStatics() to restore on a continue.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The actors: camera, checkpoints, spawners, the mission's end, script triggers, the player, wingmen,
// enemies, bullets, explosions and pickups. Positions are fixed point (<<8); posX/posY are map
// positions, screenX/screenY the place on screen.
//
// A scene record (one length byte, then): type, mode, bits (1 persistent, 2 chained, 4 camera relative,
// 8 no children, 16 a box follows), layer, x, y, next (signed shorts), [box: 4 bytes], params.
// Enemy params: [0] health group, [1..7] boss parts (scene indices), [4] chain length, [5] [6] link
// offsets (px), [8] path, [9] fire period, [10] drop item, [11] [12] speed (1/8 px a frame).
// Actors (51): [0] sprite, [1] animation, [2] [3] speed. Checkpoints: [7] [9] speed, [11] 0x10 loop.
// A path step (13 bytes): frames, speed x, y (1/16 px), acceleration x, y, animation, shots,
// shot kind (0 aimed, 2 spread), next step (-1 the following one).
public final class GameObject {
   // an effect's flags: the animation in the low byte, the kind in the next, GROUND for type 28
   static final int BULLET = 0x100;
   static final int ENEMY_BULLET = 0x200;
   static final int PICKUP = 0x300;
   static final int BOMB = 0x400;
   static final int GROUND = 0x10000;
   /**
    * Set by script command 0 and cleared again only by startScript and resetStatics.
    */
   public static boolean scriptDone;
   /**
    * Raised by pickups up to 9 and spent one at a time by fireSpecial.
    */
   public static int specialCount;
   public static int savedSpecialCount;
   /**
    * Moves in steps of 52 from 0 to 260, so powerLevel / 52 gives the levels 0 to 5 that fire()
    * uses.
    */
   public static int powerLevel;
   /**
    * Player health scaled to 0..250 for the gauge, recomputed every frame in updatePlayer.
    */
   public static int energy;
   /**
    * Index of the checkpoint last passed; pairs at index*2 in checkpointPositions and 11-byte
    * records at index*11 in checkpointData.
    */
   public static int checkpointIndex;
   public static int savedCheckpoint;
   /**
    * Camera speed in map fixed point, from a checkpoint byte shifted left by 5, so a byte of 8
    * gives 256, one pixel a frame.
    */
   public static int checkpointSpeedX;
   public static int checkpointSpeedY;
   public static int savedSpeedX;
   public static int savedSpeedY;
   /**
    * True when the current section repeats while a boss lives, from bit 0x10 of the checkpoint's
    * last byte.
    */
   public static boolean checkpointLoops;
   public static int comboCount;
   /**
    * Scene index of the chain being counted; every link shares its leader's scene index, so it
    * identifies the chain.
    */
   public static int comboTarget;
   public static boolean comboActive;
   /**
    * Set each frame by a living type-33 enemy and cleared by its kill, so the end of the mission
    * waits for the boss.
    */
   public static boolean bossActive;
   public static boolean inputEnabled;
   public static boolean cheatMode;
   public static boolean bordersVisible;
   /**
    * Set when the camera loops back; only resetStatics clears it.
    */
   public static boolean mapJumped;
   /**
    * One-element arrays, made by resetStatics; freezeFlags[0] stops the camera in move(), and both
    * are set by script commands 4 and 5.
    */
   public static boolean[] freezeFlags;
   public static boolean[] holdFlags;
   /**
    * Filled in by GameCanvas.spawnEffect and read straight away by effect().
    */
   public static GameObject lastSpawned;
   public static byte[] currentScript;
   /**
    * How far the camera moved this frame, including any loop jump; flying objects add it so they
    * keep their place on screen.
    */
   static int cameraDX;
   static int cameraDY;
   /**
    * Nonzero only on the frame the camera loops back; ground objects add only this, so they stay
    * fixed to the map yet follow the jump.
    */
   static int jumpX;
   static int jumpY;
   static int scriptPos;
   static int scriptWait;
   /**
    * Counters taken at each checkpoint and put back by resetStatics after a continue.
    */
   static int savedKills;
   static int savedAirKills;
   static int savedGroundKills;
   static int savedBonus;

   public int type;
   public int mode;
   public int layer;
   /**
    * For effects, bits 8 to 15 hold the kind (BULLET, ENEMY_BULLET, PICKUP, BOMB) that
    * updateEffect compares against.
    */
   public int flags;
   public int posX;
   public int posY;
   /**
    * Map position from the record; for a parented part it serves as the fixed offset from the
    * parent's position.
    */
   public int offsetX;
   public int offsetY;
   public int screenX;
   public int screenY;
   public int speedX;
   public int speedY;
   public int accelX;
   public int accelY;
   /**
    * Hit box as signed pixel offsets from the position, left, top, right, bottom; overlaps()
    * shifts them into fixed point.
    */
   public byte[] box;
   public int[] bounds = new int[4];
   public byte[] params;
   public int next = -1;
   public GameObject parent;
   public int health;
   /**
    * Shared by several roles: the spawner's next param index, frames left in a path step, a
    * pickup's item kind, and the player's bomb cooldown.
    */
   public int counter;
   /**
    * Also shared: spawn spacing, invulnerability frames, the death sequence and the mission-end
    * countdown.
    */
   public int timer;
   public int target = -1;
   public int dropItem = -1;
   public int pathIndex = -1;
   public int sceneIndex = -1;
   /**
    * This object's index in GameCanvas.objects; followTarget and lockTarget hold slots, not scene
    * indices.
    */
   public int slot;
   public int followTarget = -1;
   public int fireTimer;
   public boolean animDone;
   public boolean removed;
   public boolean hit;
   public boolean blinking;
   public boolean persistent;
   public boolean exploding;
   public boolean chained;
   public boolean seen;
   public boolean hidden;
   public boolean locked;
   public boolean collidable;
   public boolean noChildren;
   public boolean cameraRelative;
   public boolean leftSide;
   public boolean active;
   int action;
   int frame;
   /**
    * Current path step, and delay, the frames a chain link waits before its path starts moving.
    */
   int step;
   int delay;
   /**
    * Frames spent unseen, used to drop enemies that never come into view.
    */
   int age;

   static boolean isEnemy(int kind) {
      return kind == 8 || kind == 10 || kind == 11 || kind == 21 || kind == 32 || kind == 33 || kind == 34 || kind == 35 || kind == 52;
   }

   /**
    * Ground kinds are the ones bombs can hurt, that never ram the player, and that move with the
    * map rather than the camera.
    */
   static boolean isGround(int kind) {
      return kind == 21 || kind == 32 || kind == 35 || kind == 52;
   }

   // a new action restarts the animation, and so does the same one once it has played
   public void setAction(int newAction) {
      if(newAction != action || animDone) {
         action = newAction;
         frame = 0;
         animDone = false;
      }
   }

   /**
    * The sprite comes from the type, except that actors (51) pick theirs from params[0].
    */
   public void draw(Graphics g, boolean live) {
      Sprite sprite = GameCanvas.sprites[type == 51?params[0]:type];
      if(sprite != null && !hidden) {
         int count = sprite.getFrameCount(action);
         // A blinking object is drawn only on even frames.
         if(!blinking || (GameCanvas.frameCount & 1L) == 0L) {
            // The hit palette is put back straight after drawing because the Sprite is shared by
            // every object of the type.
            sprite.palette = hit?2:0;
            // The frame is clamped because an action change can leave frame past a shorter
            // animation.
            sprite.drawAnimFrame(g, action, frame < count?frame:count - 1, screenX >> 8, screenY >> 8, 0, 0, 0);
            sprite.palette = 0;
         }

         // Frames advance only on live draws; mode -1 holds the last frame, which is how the
         // special weapon signals it has finished.
         if(live && ++frame >= count) {
            frame = mode == -1?count - 1:0;
            animDone = true;
         }
      }

      // Cleared after drawing, so a hit tints the object for exactly one frame.
      hit = false;
      // the player brings along what sits in the fixed slots: the special weapon and the wingmen
      if(this == GameCanvas.player && GameCanvas.objects != null) {
         GameObject[] objects = GameCanvas.objects;
         if(!objects[3].removed) {
            objects[3].draw(g, live);
         }

         for(int i = 4; i < 6; ++i) {
            if(objects[i].active) {
               objects[i].draw(g, live);
            }
         }

         // The lock marker, sprite 54, is drawn over the locked target.
         GameObject aim = GameCanvas.lockedTarget;
         if(aim != null && GameCanvas.sprites[54] != null) {
            GameCanvas.sprites[54].drawAnimFrame(g, 0, 0, aim.screenX >> 8, aim.screenY >> 8, 0, 0, 0);
         }
      }
   }

   public void load(int index, byte[] data) {
      // The record starts with its own length: if that byte is 20, the record runs to at+20 and
      // end is at+21.
      int at = GameCanvas.sceneDataOffset + GameCanvas.sceneOffsets[index];
      int end = at + 1 + data[at];
      ++at;
      sceneIndex = index;
      type = data[at];
      mode = data[at + 1];
      int bits = data[at + 2];
      layer = data[at + 3];
      // The short is sign-extended before the shift, so negative map coordinates stay negative in
      // fixed point.
      posX = offsetX = (short)GameCanvas.readShort(data, at + 4) << 8;
      posY = offsetY = (short)GameCanvas.readShort(data, at + 6) << 8;
      next = (short)GameCanvas.readShort(data, at + 8);
      persistent = (bits & 1) != 0;
      chained = (bits & 2) != 0;
      cameraRelative = (bits & 4) != 0;
      noChildren = (bits & 8) != 0;
      at += 10;
      // Without bit 16 the box is the shared template, which must not be written through.
      box = GameCanvas.boxTemplate;
      if((bits & 16) != 0) {
         box = new byte[4];
         System.arraycopy(data, at, box, 0, 4);
         at += 4;
      }

      // params take whatever is left of the record after the box.
      params = new byte[end - at];
      System.arraycopy(data, at, params, 0, params.length);
      // Slots are reused, so all state left from the previous occupant is wiped here.
      removed = false;
      hit = false;
      blinking = false;
      exploding = false;
      seen = false;
      hidden = false;
      locked = false;
      active = false;
      animDone = false;
      collidable = true;
      parent = null;
      target = -1;
      followTarget = -1;
      dropItem = -1;
      pathIndex = -1;
      flags = 0;
      health = 0;
      timer = 0;
      counter = 0;
      fireTimer = 0;
      action = 0;
      frame = 0;
      step = 0;
      delay = 0;
      age = 0;
      speedX = 0;
      speedY = 0;
      accelX = 0;
      accelY = 0;
      if(isEnemy(type)) {
         // Group 4 is scaled by difficulty: its 30 becomes 60 at difficulty 0 and 150 at
         // difficulty 3.
         health = GameData.healthTable[params[0]] * (params[0] == 4?GameCanvas.difficulty + 2:1);
         pathIndex = params[8];
         fireTimer = params[9];
         dropItem = params[10];
         // A shift by 5 turns 1/8-pixel units into 1/256 fixed point: a byte of 8 gives 256, one
         // pixel a frame.
         speedX = params[11] << 5;
         speedY = params[12] << 5;
         // Counted on every load, so each chain link that spawnChild loads adds to the total as
         // well.
         ++GameCanvas.enemyTotal;
      } else if(type == 51) {
         action = params[1];
         speedX = params[2] << 5;
         speedY = params[3] << 5;
      } else if(type == 0) {
         // a level starts at its first checkpoint
         checkpointIndex = 0;
      } else if(type == 4 && GameCanvas.restarting) {
         // cutscenes are not played again after a continue
         removed = true;
      }
   }

   // places the object on screen from its map position; a full reset also takes its box as bounds
   public void reset(boolean keep) {
      screenX = posX - GameCanvas.cameraX;
      screenY = posY - GameCanvas.cameraY;
      if(!keep) {
         for(int i = 0; i < 4; ++i) {
            bounds[i] = box[i] << 8;
         }
      }
   }

   public void update() {
      if(this == GameCanvas.player) {
         // The player is checked first, before any dispatch on type.
         updatePlayer();
         return;
      }

      switch(type) {
      case 0:
         move();
         break;
      case 2:
         // a spawner with no children of its own sends its camera-relative objects one by one
         if(noChildren && counter < 4 && params[counter] != -1) {
            if(--timer <= 0) {
               // Params 0 to 3 are sent in order, stopping at -1; timer starts at 0, so the first
               // one goes at once and the rest every 8 frames.
               GameCanvas.spawnRelative(params[counter++] & 0xff);
               timer = 8;
            }
         } else {
            removed = true;
         }
         break;
      case 3:
         updateEnd();
         break;
      case 4:
         // Only one trigger runs at a time; others in mode 1 wait until GameCanvas.scriptObject is
         // cleared.
         if(mode == 1 && GameCanvas.scriptObject == null && !removed) {
            GameCanvas.scriptObject = this;
            startScript();
         }
         break;
      case 9:
      case 28:
         // Slot 3 is reserved for the special weapon, which shares types 9 and 28 with ordinary
         // effects.
         if(slot == 3) {
            updateSpecial();
         } else {
            updateEffect();
         }
         break;
      case 12:
         updateWingman();
         break;
      case 51:
         posX += speedX + cameraDX;
         posY += speedY + cameraDY;
         reset(true);
         break;
      default:
         if(isEnemy(type)) {
            updateEnemy();
         }
         break;
      }
   }

   // ---- the camera: scrolls from checkpoint to checkpoint; a looping section jumps back while the boss lives ----
   public void move() {
      cameraDX = 0;
      cameraDY = 0;
      jumpX = 0;
      jumpY = 0;
      // A frozen camera leaves cameraDX and cameraDY at zero, so nothing drifts with it.
      if(freezeFlags == null || !freezeFlags[0]) {
         int[] points = GameCanvas.checkpointPositions;
         int oldX = posX;
         int oldY = posY;
         // speedFactor scales the camera speed for the frame.
         posX += checkpointSpeedX * GameCanvas.speedFactor;
         posY += checkpointSpeedY * GameCanvas.speedFactor;
         int nextX = points[checkpointIndex * 2 + 2];
         int nextY = points[checkpointIndex * 2 + 3];
         // A checkpoint counts as reached once every moving axis has passed it; a still axis is
         // ignored, and with both speeds zero it never advances. An x of -1 marks the last.
         if(nextX != -1 && (checkpointSpeedX != 0 || checkpointSpeedY != 0) && (checkpointSpeedX == 0 || (checkpointSpeedX > 0?posX >= nextX:posX <= nextX)) && (checkpointSpeedY == 0 || (checkpointSpeedY > 0?posY >= nextY:posY <= nextY))) {
            if(checkpointLoops && bossActive) {
               // The jump is the span from the next checkpoint back to the current one, so the
               // camera replays the same stretch of map.
               jumpX = points[checkpointIndex * 2] - nextX;
               jumpY = points[checkpointIndex * 2 + 1] - nextY;
               posX += jumpX;
               posY += jumpY;
               mapJumped = true;
            } else {
               posX = nextX;
               posY = nextY;
               // The index moves on before the record is read, so the speeds come from the
               // checkpoint just reached.
               int at = ++checkpointIndex * 11;
               checkpointSpeedX = GameCanvas.checkpointData[at + 6] << 5;
               checkpointSpeedY = GameCanvas.checkpointData[at + 8] << 5;
               checkpointLoops = (GameCanvas.checkpointData[at + 10] & 0x10) != 0;
               // a continue starts here
               savedCheckpoint = checkpointIndex;
               savedSpeedX = checkpointSpeedX;
               savedSpeedY = checkpointSpeedY;
               savedSpecialCount = specialCount;
               GameCanvas.medalFrame = GameCanvas.enemyTotal;
               savedKills = GameCanvas.killPercent;
               savedAirKills = GameCanvas.airKills;
               savedGroundKills = GameCanvas.groundKills;
               savedBonus = GameCanvas.bonusScore;
            }
         }

         // Taken after any jump, so cameraDX includes jumpX and flying objects keep their screen
         // place through a loop.
         cameraDX = posX - oldX;
         cameraDY = posY - oldY;
      }

      // The camera's corner trails the checkpoint object by a fixed amount.
      GameCanvas.cameraX = posX - 41216;
      GameCanvas.cameraY = posY - 30720;
   }

   // ---- the end of the mission (scene type 3): the last checkpoint reached with no boss left ----
   void updateEnd() {
      GameObject player = GameCanvas.player;
      if(!active) {
         // An x of -1 for the next checkpoint means the last one has been passed.
         if(GameCanvas.checkpointPositions[checkpointIndex * 2 + 2] == -1 && !bossActive && player.health > 0 && !player.exploding) {
            active = true;
            timer = 0;
         }
         return;
      }

      GameCanvas.letterbox = 5;
      // The score is computed once, 20 frames after the end begins.
      if(++timer == 20) {
         GameCanvas.computeScore();
         // the last mission still open unlocks the fourth aircraft and difficulty
         boolean last = true;
         // The mission being finished is skipped, since its own bit may not be set yet.
         for(int i = 0; i < 9; ++i) {
            if(i != GameCanvas.levelIndex && (GameCanvas.progress[GameCanvas.levelSaveIndex[i]] & 1 << GameCanvas.levelSaveBit[i]) == 0) {
               last = false;
            }
         }

         if(last) {
            GameCanvas.saveData[179] = 1;
            GameCanvas.saveData[178] = 1;
            GameCanvas.fourthPlaneLocked = false;
            GameCanvas.showAltEnding = GameCanvas.difficulty == 3;
         }

         enter(6);
      }
   }

   static void enter(int state) {
      GameCanvas.state = state;
      GameCanvas.subState = 0;
      GameCanvas.redraw = true;
   }

   // ---- the player ----
   public void initPlayer() {
      // The hit box must be set before reset(false) copies it into bounds.
      box = GameCanvas.hitBox;
      reset(false);
      respawn();
      fireTimer = 0;
      counter = 0;
   }

   void respawn() {
      // Also sets 30 frames of blinking without collision, counted down in updatePlayer.
      health = GameData.healthTable[5];
      exploding = false;
      hidden = false;
      blinking = true;
      collidable = false;
      timer = 30;
      screenX = 40960;
      screenY = 51200;
      setAction(0);
   }

   // moves the aircraft on screen with the arrows and returns its action: 0 level, 1 left, 2 right, 3 the special roll
   public int readInput(boolean special) {
      int keys = GameCanvas.keysActive;
      // + binds before <<, so a stat of 2 gives (3 + 4) << 8, seven pixels a frame.
      int speed = 3 + GameCanvas.planeStats[GameCanvas.planeIndex * 2] * 2 << 8;
      int result = 0;
      // Left wins over right and up over down when both are held.
      if((keys & 1028) != 0) {
         screenX -= speed;
         result = 1;
      } else if((keys & 4104) != 0) {
         screenX += speed;
         result = 2;
      }

      if((keys & 257) != 0) {
         screenY -= speed;
      } else if((keys & 16386) != 0) {
         screenY += speed;
      }

      // && binds before ||; once started, the roll keeps result 3 until its animation ends.
      if(special && GameCanvas.isPressed(65536) || action == 3 && !animDone) {
         result = 3;
      }

      return result;
   }

   void updatePlayer() {
      GameObject[] objects = GameCanvas.objects;
      if(exploding) {
         // The death sequence counts from 0: at 12 a life is spent, and with none left 22 is
         // reached, since respawn resets timer and exploding.
         if(++timer == 12) {
            GameCanvas.hudRefreshTimer = 3;
            // Lives are decremented first: at 1 the player respawns with 0 left; at 0 the count
            // goes to -1 and the aircraft stays hidden.
            if(--GameCanvas.lives >= 0) {
               respawn();
               // A death costs two power levels.
               powerLevel = powerLevel > 104?powerLevel - 104:0;
            } else {
               hidden = true;
            }
         } else if(timer == 22) {
            // no life left: the continue screen, or game over with the name entry
            if(--GameCanvas.continues == 0) {
               GameCanvas.enteringName = GameCanvas.checkHighScore(false);
            }

            enter(6);
         }
         return;
      }

      // Invulnerability ends when the countdown hits zero.
      if(timer > 0 && --timer == 0) {
         blinking = false;
         collidable = true;
      }

      if(objects[1].active) {
         // While objects[1] is active the aircraft climbs 8 pixels a frame, with no collision and
         // no control.
         screenY -= 2048;
         collidable = false;
         setAction(0);
      } else if(inputEnabled) {
         setAction(readInput(specialCount > 0));
         // The aircraft is kept inside a fixed margin of the screen.
         screenX = screenX < 3072?3072:screenX > 78848?78848:screenX;
         screenY = screenY < 4096?4096:screenY > 54272?54272:screenY;
      }

      posX = GameCanvas.cameraX + screenX;
      posY = GameCanvas.cameraY + screenY;
      if(inputEnabled && !objects[1].active) {
         if(fireTimer > 0) {
            --fireTimer;
         }

         if(counter > 0) {
            --counter;
         }

         if((GameCanvas.keysActive & 2064) != 0 && fireTimer == 0) {
            // Setting 2 and counting down makes a held button fire every third frame.
            fireTimer = 2;
            fire();
         }

         if(GameCanvas.isPressed(64) && counter == 0) {
            counter = 8;
            // A bomb starts 8 pixels above the aircraft and moves up 2 pixels a frame; bombs are
            // spaced at least 8 frames apart.
            effect(this, GROUND | BOMB | 17, posX, posY - 2048, 0, -512);
         }

         // Only one special at a time: slot 3 must have finished.
         if(GameCanvas.isPressed(65536) && specialCount > 0 && objects[3].removed) {
            fireSpecial();
         }
      }

      // For example, health 5 of 10 gives 125.
      energy = health * 250 / GameData.healthTable[5];
      if((GameCanvas.frameCount & 3L) == 0L) {
         lockTarget();
      }
   }

   // one to five bullets by power level, from the aircraft and its wingmen
   void fire() {
      // Level to bullets: 0 gives 1, 1 and 2 give 2, 3 and 4 give 3, and 5 gives 5.
      int level = powerLevel / 52;
      int anim = GameCanvas.planeAnims[GameCanvas.planeIndex];
      int damage = GameCanvas.planeStats[GameCanvas.planeIndex * 2 + 1] * GameCanvas.damageFactor;
      int count = level < 1?1:level < 3?2:level < 5?3:5;
      for(int i = 0; i < count; ++i) {
         // Bullets sit 10 pixels apart around the centre: with 3, offsets are -10, 0 and 10.
         int offset = (i * 2 - count + 1) * 5;
         // From level 3 the outer bullets fan out, -10 becoming a sideways speed of -160; the
         // bullet's health carries the damage that updateEffect passes on.
         effect(this, BULLET | anim, posX + (offset << 8), posY - 3072, level >= 3?offset << 4:0, -3072).health = damage;
      }

      for(int i = 4; i < 6; ++i) {
         GameObject wing = GameCanvas.objects[i];
         if(wing.active) {
            effect(wing, BULLET | anim, wing.posX, wing.posY - 2560, 0, -3072).health = damage;
         }
      }
   }

   static void fireSpecial() {
      GameObject[] objects = GameCanvas.objects;
      GameObject special = objects[3];
      --specialCount;
      special.removed = false;
      // Mode -1 holds the last frame and sets animDone, which updateSpecial takes as the end.
      special.mode = -1;
      special.action = 50;
      special.frame = 0;
      special.animDone = false;
      special.updateSpecial();
      // One pass clears enemy bullets in the effect slots and damages every visible enemy in the
      // dynamic slots.
      for(int i = GameCanvas.firstDynamic; i < objects.length; ++i) {
         GameObject obj = objects[i];
         if(i >= GameCanvas.effectStart && (obj.flags & 0xff00) == ENEMY_BULLET) {
            obj.removed = true;
         } else if(i < GameCanvas.dynamicEnd && enemyAt(i) != null && obj.onScreen()) {
            obj.damage(20 * GameCanvas.damageFactor);
         }
      }

      GameCanvas.flashTimer = 4;
      GameCanvas.shakeTimer = 6;
      GameCanvas.hudRefreshTimer = 3;
      if(GameCanvas.tileImageA != null && GameCanvas.tileImageB != null) {
         GameCanvas.tileFlashing = true;
         GameCanvas.tileFlashCount = 6;
      }

      vibrate(300);
      GameCanvas.requestSound(2);
   }

   void updateSpecial() {
      if(!removed) {
         GameObject player = GameCanvas.player;
         screenX = player.screenX;
         // The special sits 40 pixels above the player.
         screenY = player.screenY - 10240;
         posX = GameCanvas.cameraX + screenX;
         posY = GameCanvas.cameraY + screenY;
         if(animDone) {
            removed = true;
         }
      }
   }

   // the nearest enemy ahead is locked: the wingmen go for it
   void lockTarget() {
      GameObject best = null;
      // Distance is horizontal gap plus half the vertical one; anything at 256 pixels or more is
      // ignored.
      int bestDistance = 65536;
      for(int i = GameCanvas.firstDynamic; i < GameCanvas.dynamicEnd; ++i) {
         GameObject obj = enemyAt(i);
         // Only enemies above the player can be locked.
         if(obj != null && obj.onScreen() && obj.screenY < screenY) {
            int distance = (obj.screenX > screenX?obj.screenX - screenX:screenX - obj.screenX) + (screenY - obj.screenY >> 1);
            if(distance < bestDistance) {
               bestDistance = distance;
               best = obj;
            }
         }
      }

      if(GameCanvas.lockedTarget != null) {
         // The old target's flag is cleared first so only one object is ever marked.
         GameCanvas.lockedTarget.locked = false;
      }

      GameCanvas.lockedTarget = best;
      if(best != null) {
         best.locked = true;
      }

      GameCanvas.objects[4].followTarget = GameCanvas.objects[5].followTarget = best != null?best.slot:-1;
   }

   static void hurtPlayer(int amount) {
      GameObject player = GameCanvas.player;
      // Ignored while invulnerable, already dying, at zero health, or in cheat mode.
      if(!player.collidable || player.exploding || player.health <= 0 || cheatMode) {
         return;
      }

      player.hit = true;
      GameCanvas.shakeTimer = 3;
      GameCanvas.hudRefreshTimer = 3;
      if((player.health -= amount) <= 0) {
         player.health = 0;
         player.exploding = true;
         player.hidden = true;
         // Starts the death sequence that updatePlayer counts through.
         player.timer = 0;
         effect(player, 6, player.posX, player.posY, 0, 0);
         GameCanvas.requestSound(2);
         vibrate(500);
      } else {
         player.blinking = true;
         player.collidable = false;
         // A survived hit gives 8 frames of invulnerability.
         player.timer = 8;
         vibrate(150);
      }
   }

   static void vibrate(int time) {
      if(GameCanvas.vibrationOn) {
         Display.getDisplay(GameCanvas.midlet).vibrate(time);
      }
   }

   // ---- wingmen: fly beside the player, towards the locked target ----
   void updateWingman() {
      if(!active) {
         return;
      }

      GameObject player = GameCanvas.player;
      // Wingmen keep 36 pixels to one side, or 18 when closing on a target.
      int side = leftSide?-9216:9216;
      int goalX = player.screenX + side;
      if(followTarget != -1) {
         GameObject aim = GameCanvas.objects[followTarget];
         if(aim.removed || aim.health <= 0) {
            followTarget = -1;
         } else {
            goalX = aim.screenX + side / 2;
         }
      }

      // Each frame closes a third of the gap: 30 pixels away, a wingman moves 10.
      screenX += (goalX - screenX) / 3;
      screenY += (player.screenY + 3072 - screenY) / 3;
      posX = GameCanvas.cameraX + screenX;
      posY = GameCanvas.cameraY + screenY;
   }

   // ---- enemies ----
   static GameObject enemyAt(int i) {
      GameObject obj = GameCanvas.objects[i];
      // Returns null unless the slot's 0x80 bit is set and the object is a live, seen enemy; every
      // damage loop goes through it.
      return (GameCanvas.slotFlags[i] & 0x80) != 0 && !obj.removed && obj.health > 0 && obj.seen && isEnemy(obj.type)?obj:null;
   }

   boolean onScreen() {
      return screenX >= 0 && screenX <= 81920 && screenY >= 0 && screenY <= 58368;
   }

   boolean overlaps(GameObject other) {
      // Edges are compared strictly, so boxes that only touch do not overlap.
      return posX + (box[0] << 8) < other.posX + (other.box[2] << 8) && other.posX + (other.box[0] << 8) < posX + (box[2] << 8) && posY + (box[1] << 8) < other.posY + (other.box[3] << 8) && other.posY + (other.box[1] << 8) < posY + (box[3] << 8);
   }

   void updateEnemy() {
      if(removed) {
         // destroyed earlier in this frame
         return;
      }

      boolean ground = isGround(type);
      GameObject player = GameCanvas.player;
      if(type == 33) {
         bossActive = true;
      }

      // Chained links have a parent too, but they follow their own path, starting later by their
      // delay.
      if(parent != null && !chained) {
         // boss parts and linked objects ride on their parent
         if(parent.removed || parent.health <= 0) {
            removed = true;
            effect(this, ground?GROUND:0, posX, posY, 0, 0);
            return;
         }

         posX = parent.posX + offsetX;
         posY = parent.posY + offsetY;
      } else {
         if(pathIndex >= 0 && GameCanvas.paths[pathIndex].length > 0) {
            followPath();
         } else if(ground && (speedX != 0 || speedY != 0) && GameCanvas.isSolid(posX + speedX * 8, posY + speedY * 8) == (type == 35)) {
            // vehicles keep to land, ships to water
            speedX = -speedX;
            speedY = -speedY;
         }

         speedX += accelX;
         speedY += accelY;
         // Ground enemies move with the map and pick up only loop jumps; flying ones drift with
         // the camera.
         posX += speedX + (ground?jumpX:cameraDX);
         posY += speedY + (ground?jumpY:cameraDY);
      }

      reset(true);
      if(!seen && ++age > 150) {
         // it never came into view
         removed = true;
         return;
      }

      // Two frames less per difficulty, never under 4, plus 0 to 3 at random; for example 20 at
      // difficulty 3 gives 14 to 17.
      int period = params[9] - GameCanvas.difficulty * 2;
      if(params[9] > 0 && --fireTimer <= 0) {
         fireTimer = (period < 4?4:period) + (GameCanvas.random.nextInt() & 3);
         if(onScreen()) {
            // Types 11 and 33 fire a spread of three; the rest fire one aimed bullet.
            shoot(type == 11 || type == 33?3:1, type == 11 || type == 33?2:0);
         }
      }

      // Only flying enemies ram: the player takes 2 and the enemy 4.
      if(!ground && player.collidable && overlaps(player)) {
         hurtPlayer(2);
         damage(4);
      }
   }

   void followPath() {
      byte[][] path = GameCanvas.paths[pathIndex];
      // A step loads when the last one's frames are spent; a waiting link loads step 0 at once but
      // keeps it, without firing, until its delay runs out.
      if(counter <= 0 && step < path.length && (step == 0 || delay <= 0)) {
         byte[] data = path[step];
         counter = data[0] & 0xff;
         speedX = data[1] << 4;
         speedY = data[2] << 4;
         accelX = data[3] << 4;
         accelY = data[4] << 4;
         action = data[5];
         if(data[6] > 0 && delay <= 0) {
            shoot(data[6], data[7]);
         }

         // A next-step index makes a loop; after a last step of -1, step passes the end and the
         // enemy keeps its final speed.
         step = data[8] == -1?step + 1:data[8];
      }

      if(delay > 0) {
         --delay;
      } else {
         --counter;
      }
   }

   // bullets at the player: kind 0 aimed, 2 a spread around the aim
   void shoot(int count, int kind) {
      GameObject player = GameCanvas.player;
      if(player.health <= 0) {
         return;
      }

      int dx = player.posX - posX;
      int dy = player.posY - posY;
      int ax = dx < 0?-dx:dx;
      int ay = dy < 0?-dy:dy;
      // The length approximates the distance as the larger axis plus 3/8 of the smaller, plus 1 to
      // keep the division off zero.
      int length = (ax > ay?ax + (ay * 3 >> 3):ay + (ax * 3 >> 3)) + 1;
      for(int i = 0; i < count; ++i) {
         int spread = kind == 2?(i * 2 - count + 1) * 256:0;
         // A long product avoids overflow; at 30 by 40 pixels the velocity is about (599, 799),
         // roughly 1024 in length, 4 pixels a frame. A spread of three adds -512, 0 and 512
         // sideways.
         effect(this, ENEMY_BULLET | 5, posX, posY, (int)((long)dx * 1024 / length) + spread, (int)((long)dy * 1024 / length));
      }
   }

   void damage(int amount) {
      // A boss takes no damage while any of its parts lives.
      if(health <= 0 || type == 33 && partsAlive()) {
         return;
      }

      hit = true;
      if((health -= amount) <= 0) {
         kill();
      }
   }

   boolean partsAlive() {
      for(int i = 1; i < 8; ++i) {
         // Negative entries mean no part; the parent check skips a slot now held by something
         // else.
         if(params[i] >= 0) {
            GameObject part = GameCanvas.objects[params[i]];
            if(part.parent == this && !part.removed && part.health > 0) {
               return true;
            }
         }
      }

      return false;
   }

   void kill() {
      health = 0;
      removed = true;
      ++GameCanvas.killPercent;
      if(isGround(type)) {
         ++GameCanvas.groundKills;
         GameCanvas.bonusScore += 15;
         effect(this, GROUND, posX, posY, 0, 0);
         // On solid ground a scorch mark is drawn into the map.
         if(GameCanvas.isSolid(posX, posY)) {
            GameCanvas.drawAnimOnMap(28, 1, 0L, screenX >> 8, screenY >> 8);
         }
      } else {
         ++GameCanvas.airKills;
         GameCanvas.bonusScore += 10;
         effect(this, type == 33?6:0, posX, posY, 0, 0);
      }

      if(chained) {
         // a whole chain shot down with none of it escaped: a combo
         if(comboTarget != sceneIndex) {
            comboTarget = sceneIndex;
            comboCount = 0;
         }

         ++comboCount;
         comboActive = (GameCanvas.sceneFlags[sceneIndex] & 8) != 0;
         // The combo pays when the leader and every link are down: a length of 4 needs 5 kills and
         // adds 250.
         if(comboActive && comboCount == params[GameData.paramIndex[type]] + 1) {
            GameCanvas.bonusScore += 50 * comboCount;
         }
      }

      if(dropItem >= 0) {
         // + binds before |, so the pickup's animation is 7 + dropItem; it falls 1 pixel a frame,
         // and counter keeps the item kind.
         GameObject item = effect(this, PICKUP | 7 + dropItem, posX, posY, 0, 256);
         item.counter = dropItem;
         item.box = GameCanvas.boxTemplate;
      }

      if(GameCanvas.lockedTarget == this) {
         // Cleared so the lock marker is not drawn on a dead enemy.
         GameCanvas.lockedTarget = null;
      }

      if(type == 33) {
         bossActive = false;
         GameCanvas.bonusScore += 200;
         GameCanvas.shakeTimer = 8;
         GameCanvas.flashTimer = 4;
         vibrate(300);
         GameCanvas.requestSound(2);
      } else {
         GameCanvas.requestSound(1);
      }
   }

   // ---- effects: bullets, bombs, explosions, pickups ----
   static GameObject effect(GameObject source, int kind, int x, int y, int moveX, int moveY) {
      // spawnEffect leaves the new object in lastSpawned.
      GameCanvas.spawnEffect(source.slot, kind);
      GameObject obj = lastSpawned;
      obj.action = kind & 0xff;
      obj.frame = 0;
      obj.animDone = false;
      obj.posX = x;
      obj.posY = y;
      obj.speedX = moveX;
      obj.speedY = moveY;
      // A full reset so the new effect's bounds match its box.
      obj.reset(false);
      return obj;
   }

   void updateEffect() {
      if(removed) {
         return;
      }

      int kind = flags & 0xff00;
      // Explosions without a kind, other than type 9, stay on the map; bullets, bombs and pickups
      // move with the camera.
      boolean flying = kind != 0 || type == 9;
      posX += speedX + (flying?cameraDX:jumpX);
      posY += speedY + (flying?cameraDY:jumpY);
      reset(true);
      GameObject player = GameCanvas.player;
      if(kind == 0) {
         removed = animDone;
      } else if(kind == BOMB) {
         if(animDone) {
            // the bomb reaches the ground
            removed = true;
            for(int i = GameCanvas.firstDynamic; i < GameCanvas.dynamicEnd; ++i) {
               GameObject obj = enemyAt(i);
               // Ground enemies within 28 pixels on each axis of the blast take 6 × damageFactor.
               if(obj != null && isGround(obj.type) && (obj.posX > posX?obj.posX - posX:posX - obj.posX) < 7168 && (obj.posY > posY?obj.posY - posY:posY - obj.posY) < 7168) {
                  obj.damage(6 * GameCanvas.damageFactor);
               }
            }

            effect(this, GROUND, posX, posY, 0, 0);
            if(GameCanvas.isSolid(posX, posY)) {
               GameCanvas.drawAnimOnMap(28, 1, 0L, screenX >> 8, screenY >> 8);
            }
         }
      } else if(!onScreen()) {
         removed = true;
      } else if(kind == BULLET) {
         for(int i = GameCanvas.firstDynamic; i < GameCanvas.dynamicEnd; ++i) {
            GameObject obj = enemyAt(i);
            // a boss shielded by its parts lets the bullets through to them
            if(obj != null && obj.collidable && overlaps(obj) && !(obj.type == 33 && obj.partsAlive())) {
               // The bullet hits only the first enemy found in slot order.
               obj.damage(health);
               removed = true;
               return;
            }
         }
      } else if(kind == ENEMY_BULLET) {
         if(player.collidable && overlaps(player)) {
            // Difficulty 0 and 1 cost 1, 2 and 3 cost 2.
            hurtPlayer(1 + GameCanvas.difficulty / 2);
            removed = true;
         }
      } else if(kind == PICKUP && player.health > 0 && !player.exploding && overlaps(player)) {
         removed = true;
         // Kind 0 adds a power level up to 260, kind 1 adds 4 health up to the maximum, and any
         // other adds a special up to 9.
         if(counter == 0) {
            powerLevel = powerLevel > 208?260:powerLevel + 52;
         } else if(counter == 1) {
            player.health = player.health > GameData.healthTable[5] - 4?GameData.healthTable[5]:player.health + 4;
         } else if(specialCount < 9) {
            ++specialCount;
         }

         GameCanvas.hudRefreshTimer = 3;
         GameCanvas.requestSound(0);
      }
   }

   // ---- chains: a link is a copy of the record it follows, starting its path a little later ----
   public GameObject spawnChild(int childSlot) {
      GameObject child = GameCanvas.objects[childSlot];
      // The link is a fresh load of the leader's own record, so it shares its scene index.
      child.load(sceneIndex, GameCanvas.sceneData);
      child.parent = this;
      int at = GameData.paramIndex[type];
      // The link's spacing as the sum of the absolute pixel offsets, from just after the chain
      // length in params.
      int gap = (params[at + 1] < 0?-params[at + 1]:params[at + 1]) + (params[at + 2] < 0?-params[at + 2]:params[at + 2]);
      int speed = 1;
      if(pathIndex >= 0 && GameCanvas.paths[pathIndex].length > 0) {
         byte[] first = GameCanvas.paths[pathIndex][0];
         // The first path step's speed, also summed over both axes, in 1/16 pixel units.
         speed = (first[1] < 0?-first[1]:first[1]) + (first[2] < 0?-first[2]:first[2]);
      }

      // Offsets 12 and 0 at a speed of 16 (one pixel a frame) give 12 frames; adding the leader's
      // delay makes each link trail the one before.
      child.delay = delay + (speed > 0?(gap << 4) / speed:0);
      return child;
   }

   // ---- scripts: bytes of commands run by updateScript while a trigger holds the game ----
   // 0 end, 1 wait n, 2 dialog first count flags (1 left speaks first, 2 loads assets), 3 actor scene index,
   // 4 freeze camera on, 5 hold objects on, 6 flash n, 7 shake n, 8 borders on, 9 wingmen on, 10 sound n, 11 tile flash n
   public void startScript() {
      // params[3] picks the script.
      currentScript = GameCanvas.scripts[params[3]];
      // a Back pressed as the last cutscene ended does not skip this one
      GameCanvas.skipCutscene = false;
      scriptPos = 0;
      scriptWait = 0;
      scriptDone = false;
   }

   public static void updateScript() {
      byte[] script = currentScript;
      if(scriptWait > 0) {
         --scriptWait;
         return;
      }

      while(!scriptDone) {
         int command = script[scriptPos++];
         // Every command but 0 carries one unsigned value byte.
         int value = command > 0?script[scriptPos++] & 0xff:0;
         switch(command) {
         case 0:
            scriptDone = true;
            break;
         case 1:
            // The wait returns control for value frames before the next command is read.
            scriptWait = value;
            return;
         case 2:
            GameCanvas.dialogStart = value;
            // The dialog command reads two more bytes, count and flags, then hands the game to
            // state 10 until the dialog returns.
            GameCanvas.dialogCount = script[scriptPos++];
            GameCanvas.dialogLeftSpeaking = (script[scriptPos] & 1) != 0;
            GameCanvas.dialogLoadsAssets = (script[scriptPos++] & 2) != 0;
            GameCanvas.dialogIndex = 0;
            GameCanvas.dialogTimer = 0;
            GameCanvas.leftKeepText = false;
            GameCanvas.rightKeepText = false;
            // skipping the cutscene only loads what the dialog would
            GameCanvas.dialogActive = !GameCanvas.skipCutscene;
            GameCanvas.dialogClosing = GameCanvas.skipCutscene;
            GameCanvas.counter = 0;
            enter(10);
            return;
         case 3:
            GameCanvas.spawnRelative(value);
            break;
         case 4:
            freezeFlags[0] = value != 0;
            break;
         case 5:
            holdFlags[0] = value != 0;
            break;
         case 6:
            GameCanvas.flashTimer = value;
            break;
         case 7:
            GameCanvas.shakeTimer = value;
            break;
         case 8:
            bordersVisible = value != 0;
            break;
         case 9:
            for(int i = 4; i < 6; ++i) {
               GameObject wing = GameCanvas.objects[i];
               wing.active = value != 0;
               wing.screenX = GameCanvas.player.screenX;
               // Wingmen start below the visible area and ease up into place.
               wing.screenY = 66560;
            }
            break;
         case 10:
            GameCanvas.requestSound(value);
            break;
         case 11:
            if(GameCanvas.tileImageA != null && GameCanvas.tileImageB != null) {
               GameCanvas.tileFlashing = true;
               GameCanvas.tileFlashCount = value;
            }
            break;
         default:
            break;
         }
      }
   }

   public static void endScript() {
      for(int i = GameCanvas.firstDynamic; i < GameCanvas.dynamicEnd; ++i) {
         // Every actor a script placed is removed with it.
         if(GameCanvas.objects[i].type == 51) {
            GameCanvas.objects[i].removed = true;
         }
      }

      freezeFlags[0] = false;
      holdFlags[0] = false;
      bordersVisible = false;
      currentScript = null;
   }

   // at the start of a mission, and at a continue from the last checkpoint
   public static void resetStatics() {
      scriptDone = false;
      freezeFlags = new boolean[1];
      holdFlags = new boolean[1];
      currentScript = null;
      lastSpawned = null;
      mapJumped = false;
      cameraDX = 0;
      cameraDY = 0;
      jumpX = 0;
      jumpY = 0;
      energy = 250;
      // A game over leaves lives below zero; they are put back to 2.
      if(GameCanvas.lives < 0) {
         GameCanvas.lives = 2;
      }

      // A continue restores the counters saved at the last checkpoint and places the player at the
      // respawn point in the current view.
      if(GameCanvas.restarting) {
         GameCanvas.killPercent = savedKills;
         GameCanvas.airKills = savedAirKills;
         GameCanvas.groundKills = savedGroundKills;
         GameCanvas.bonusScore = savedBonus;
         GameCanvas.player.respawn();
         GameCanvas.player.posX = GameCanvas.cameraX + GameCanvas.player.screenX;
         GameCanvas.player.posY = GameCanvas.cameraY + GameCanvas.player.screenY;
      } else {
         GameCanvas.killPercent = savedKills = 0;
         GameCanvas.airKills = savedAirKills = 0;
         GameCanvas.groundKills = savedGroundKills = 0;
         GameCanvas.bonusScore = savedBonus = 0;
      }

      powerLevel = 0;
      // The special weapon slot starts out finished.
      GameCanvas.objects[3].removed = true;
   }
}
