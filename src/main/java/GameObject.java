import javax.microedition.lcdui.Graphics;

public final class GameObject {
   public static boolean scriptDone;
   public static int specialCount;
   public static int savedSpecialCount;
   public static int powerLevel;
   public static int energy;
   public static int checkpointIndex;
   public static int savedCheckpoint;
   public static int checkpointSpeedX;
   public static int checkpointSpeedY;
   public static int savedSpeedX;
   public static int savedSpeedY;
   public static boolean checkpointFlag;
   public static int comboCount;
   public static int comboTarget;
   public static boolean comboActive;
   public static boolean bossActive;
   public static boolean inputEnabled;
   public static boolean cheatMode;
   public static boolean bordersVisible;
   public static boolean mapJumped;
   public static boolean[] freezeFlags;
   public static boolean[] holdFlags;
   public static GameObject lastSpawned;
   public static byte[] sharedData;

   public int type;
   public int mode;
   public int layer;
   public int flags;
   public int posX;
   public int posY;
   public int offsetX;
   public int offsetY;
   public int screenX;
   public int screenY;
   public int speedX;
   public int speedY;
   public int accelX;
   public int accelY;
   public byte[] box;
   public int[] bounds = new int[4];
   public byte[] params;
   public int next = -1;
   public GameObject parent;
   public int health;
   public int counter;
   public int timer;
   public int target = -1;
   public int dropItem = -1;
   public int pathIndex = -1;
   public int sceneIndex = -1;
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

   public void setAction(int newAction) {
      action = newAction;
      frame = 0;
      animDone = false;
   }

   public void draw(Graphics g, boolean live) {
      Sprite sprite = GameCanvas.sprites[type];
      if(sprite == null || hidden) {
         return;
      }

      int count = sprite.getFrameCount(action);
      sprite.drawAnimFrame(g, action, frame < count?frame:count - 1, screenX >> 8, screenY >> 8, 0, 0, 0);
      if(live && ++frame >= count) {
         frame = mode == -1?count - 1:0;
         animDone = true;
      }
   }

   // to be written: the actors' behaviour
   public void load(int index, byte[] data) {
   }

   public void reset(boolean keep) {
   }

   public void update() {
   }

   public int readInput(boolean special) {
      return 0;
   }

   public void initPlayer() {
   }

   public void move() {
   }

   public GameObject spawnChild(int childSlot) {
      return GameCanvas.objects[childSlot];
   }

   public void startScript() {
   }

   public static void updateScript() {
   }

   public static void endScript() {
   }

   public static void resetStatics() {
   }
}
