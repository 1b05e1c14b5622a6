/*
 * Plays WAV sounds from a background loop. Callers post one pending request under the object's
 * lock and notify. run, polling every 50 ms under the same lock, starts that request after closing
 * the previous player. Sound bytes are cached per index after their first load. The state is
 * static and shared with GameCanvas through currentSound and volume, and destroyApp ends the loop
 * by clearing running.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// a Runnable with its own start(): Java SE's Thread.stop() is final, and GameCanvas calls stop() to end a sound
public final class TimerThread implements Runnable {
   public static final int volumeOff = 0;
   public static final int volumeLow = 30;
   public static final int volumeMedium = 60;
   public static final int volumeHigh = 100;
   /**
    * WAV bytes by sound index, read on first need and kept for later plays.
    */
   public static byte[][] sounds = new byte[4][];
   public static boolean running = true;
   public static long lastTime;
   static Player player;
   /**
    * -1 means nothing pending; a second request before run takes the first replaces it.
    */
   static int requested = -1;
   static boolean requestedLoop;

   // sounds 0-2 are effects, 3 the menu music; -2 loads every effect
   public static void loadSound(int index) {
      if(index == -2) {
         for(int i = 0; i < GameCanvas.effectTracks.length; ++i) {
            loadSound(GameCanvas.effectTracks[i]);
         }
         return;
      }

      if(sounds[index] != null) {
         return;
      }

      try {
         InputStream stream = TimerThread.class.getResourceAsStream(new StringBuffer().append("/sound").append(index).append(".wav").toString());
         // The buffer is sized from available() and filled in a loop, because read may return
         // fewer bytes than asked.
         byte[] data = new byte[stream.available()];
         int read = 0;
         while(read < data.length) {
            read += stream.read(data, read, data.length - read);
         }

         stream.close();
         sounds[index] = data;
      } catch (Exception ex) {
      }
   }

   public void start() {
      new Thread(this).start();
   }

   public void play(int index) {
      request(index, false);
   }

   public void playMusic(int index) {
      request(index, true);
   }

   private synchronized void request(int index, boolean loop) {
      requested = index;
      requestedLoop = loop;
      // Wakes run from its 50 ms wait so the sound starts at once.
      notify();
   }

   public synchronized void stop() {
      requested = -1;
      close();
   }

   // stops what plays; GameCanvas keeps what to resume in resumeSound
   public synchronized void pause() {
      requested = -1;
      // A stopped player is not kept: run's next pass finds it no longer STARTED and closes it.
      if(player != null) {
         try {
            player.stop();
         } catch (Exception ex) {
         }
      }

      GameCanvas.currentSound = -1;
   }

   private static void close() {
      if(player != null) {
         player.close();
         player = null;
      }

      GameCanvas.currentSound = -1;
   }

   private static void start(int index, boolean loop) {
      close();
      // With sound off, the previous player is still closed and currentSound stays -1.
      if(GameCanvas.volume == volumeOff) {
         return;
      }

      loadSound(index);
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/x-wav");
         player.realize();
         VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
         if(control != null) {
            control.setLevel(GameCanvas.volume);
         }

         // -1 loops without end for music; 1 plays an effect once.
         player.setLoopCount(loop?-1:1);
         player.start();
         GameCanvas.currentSound = index;
      } catch (Exception ex) {
         close();
      }
   }

   public void run() {
      while(running) {
         synchronized(this) {
            if(requested != -1) {
               start(requested, requestedLoop);
               requested = -1;
            } else if(player != null && player.getState() != Player.STARTED) {
               close();
            }

            lastTime = System.currentTimeMillis();
            try {
               wait(50L);
            } catch (InterruptedException ex) {
            }
         }
      }

      // Releases the last player once destroyApp has cleared running.
      close();
   }
}
