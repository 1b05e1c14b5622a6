/*
 * Test support that drives the game in the MicroEmulator host. launch starts it, and key and
 * frames feed input and wait on the game's frame counter. until polls conditions, and get, set,
 * call and field reach the game's members by reflection through the current launch's loader.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless host inside the test JVM; its record store lives
// under user.home (target/home), emptied once a JVM so that each test class begins with a first run.
// The host loads the game through its own class loader, fresh for every start, so the game's
// statics are read and written through reflection: get("GameCanvas", "state"), set(...), call(...).
public class Harness {
   /**
    * Key codes as the canvas receives them; STAR and POUND are the character codes of * and #.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7, STAR = 42, POUND = 35;
   /**
    * Each launch replaces these, so later reflection reaches the newest game.
    */
   static Object midlet;
   static Object canvas;
   static ClassLoader loader;

   static {
      delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
   }

   /**
    * Children go before their directory, since a non-empty directory is not deleted. listFiles
    * gives null for a file or a missing path, which ends the recursion.
    */
   static void delete(java.io.File file) {
      java.io.File[] children = file.listFiles();
      for(int i = 0; children != null && i < children.length; ++i) {
         delete(children[i]);
      }
      file.delete();
   }

   // starts the game, answers the sound question and leaves the title screen: returns at the main menu
   public static void start() throws Exception {
      launch();
      until("the sound question", () -> is("state", 2) && is("subState", -2), 90000);
      key(OK);
      until("the title screen", () -> is("state", 3), 60000);
      key(FIRE);
      until("the main menu", () -> is("titleDone", 1), 5000);
   }

   // starts the host with the MIDlet and waits for its canvas
   public static void launch() throws Exception {
      // The MIDlet of an earlier launch, so the wait below ends only on a new one.
      final Object old = MIDletBridge.getCurrentMIDlet();
      // The host runs on its own thread so this one can poll. It uses a file-based record store
      // and a 320 by 240 screen.
      new Thread(() -> Headless.main(new String[]{"--rms", "file", "--resizableDevice", "320", "240", "GloftHAWX"})).start();
      until("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old, 20000);
      midlet = MIDletBridge.getCurrentMIDlet();
      loader = midlet.getClass().getClassLoader();
      until("the canvas", () -> field(midlet.getClass(), "canvas").get(midlet) != null, 20000);
      canvas = field(midlet.getClass(), "canvas").get(midlet);
   }

   // a key pressed and released through the canvas, as the host hands keys on
   public static void key(int code) throws Exception {
      Method pressed = method("GameCanvas", "keyPressed", int.class);
      Method released = method("GameCanvas", "keyReleased", int.class);
      pressed.invoke(canvas, code);
      // The key is held two frames and one more frame passes after release, so each press and
      // release spans whole frames.
      frames(2);
      released.invoke(canvas, code);
      frames(1);
   }

   public static void frames(int count) throws Exception {
      long end = ((Number)get("GameCanvas", "frameCount")).longValue() + count;
      // The timeout allows 20 seconds plus 200 ms per frame: 5 frames get 21 seconds.
      until("frames", () -> ((Number)get("GameCanvas", "frameCount")).longValue() >= end, 20000 + count * 200L);
   }

   public static void waitState(int state, long timeoutMs) throws Exception {
      until("state " + state, () -> is("state", state), timeoutMs);
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   public static void until(String what, Check check, long timeoutMs) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      // Polls every 20 ms. An exception from the check ends the wait at once, and a timeout
      // reports the game's state and subState.
      while(!check.ok()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + get("GameCanvas", "state") + ", subState " + get("GameCanvas", "subState") + ")");
         }
         Thread.sleep(20);
      }
   }

   public static boolean is(String gameCanvasField, int value) throws Exception {
      return ((Number)get("GameCanvas", gameCanvasField)).intValue() == value;
   }

   public static int i(String gameCanvasField) throws Exception {
      return ((Number)get("GameCanvas", gameCanvasField)).intValue();
   }

   public static Object get(String cls, String name) throws Exception {
      // The class is loaded through the current loader on every call, so a relaunch is followed;
      // the null target selects a static field.
      return field(loader.loadClass(cls), name).get(null);
   }

   public static void set(String cls, String name, Object value) throws Exception {
      field(loader.loadClass(cls), name).set(null, value);
   }

   public static Object call(String cls, String name, Object... args) throws Exception {
      return call(loader.loadClass(cls), null, name, args);
   }

   // a method of cls by name and argument count, on target (null for a static one)
   static Object call(Class<?> cls, Object target, String name, Object... args) throws Exception {
      // Takes the first declared method with that name and argument count, so overloads with equal
      // counts are not told apart. invoke unboxes the arguments.
      for(Method m : cls.getDeclaredMethods()) {
         if(m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   static Field field(Class<?> cls, String name) throws Exception {
      // Declared fields only, so a field inherited from a superclass is not found.
      Field f = cls.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static Method method(String cls, String name, Class<?>... types) throws Exception {
      Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m;
   }
}
