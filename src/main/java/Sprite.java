/*
 * Loads one art set from a resource: module sizes, frame and animation lists, indexed pixels and
 * ARGB palettes. It then draws frames as module images placed at offsets. load must run before any
 * drawing. Images are built per palette and module from pixels and palettes, and a load drops
 * them. Palettes build up across loads in chosen slots, while everything else is replaced.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   public static byte[] buffer = new byte[65536];
   /**
    * The palette slot drawFrame colours with; an empty or out-of-range slot falls back to slot 0.
    */
   public int palette;
   int id;
   int animation;
   byte[] moduleWidths;
   byte[] moduleHeights;
   byte[][] pixels;
   short[][] frames;
   short[][] anims;
   int[][] palettes = new int[0][];
   Image[][] images;

   public Sprite(int spriteId) {
      id = spriteId;
   }

   // reads part `part` of /sprite<id>.bin, a whole art set: modules, frames, animations, pixels and palettes;
   // `count` palettes (all when negative) from palette `first` go to slot `from` on
   public void load(int part, int first, int count, int from, boolean last) {
      // Any exception ends the load silently, and fields already assigned keep their new values.
      try {
         DataInputStream input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/sprite").append(id).append(".bin").toString()));
         // The header holds a part count, then one two-byte entry per part. GameCanvas.readShort's
         // value for entry part-1 is the number of bytes skipped to reach this part, and part 0
         // starts right after the table.
         int parts = input.readUnsignedShort();
         byte[] table = new byte[parts * 2];
         input.readFully(table);
         GameCanvas.skip(input, part > 0?GameCanvas.readShort(table, (part - 1) * 2):0);
         int modules = input.readUnsignedShort();
         moduleWidths = new byte[modules];
         moduleHeights = new byte[modules];
         for(int i = 0; i < modules; ++i) {
            moduleWidths[i] = input.readByte();
            moduleHeights[i] = input.readByte();
         }

         // Frames hold triples (module, x offset, y offset) and animations hold frame indices, as
         // drawFrame and drawAnimFrame read them.
         frames = readLists(input, 3);
         anims = readLists(input, 1);
         pixels = new byte[modules][];
         for(int i = 0; i < modules; ++i) {
            pixels[i] = new byte[(moduleWidths[i] & 0xff) * (moduleHeights[i] & 0xff)];
            input.readFully(pixels[i]);
         }

         int paletteCount = input.readUnsignedByte();
         int colours = input.readUnsignedByte();
         // A negative count, or one running past the file's palettes, takes every palette from
         // first on: with 4 in the file, first 1 and count -1 give count 3.
         if(count < 0 || first + count > paletteCount) {
            count = paletteCount - first;
         }

         if(from < 0) {
            from = 0;
         }

         // The array only grows and keeps the slots earlier loads filled: from 2 with count 3
         // needs 5 slots.
         if(palettes.length < from + count) {
            int[][] grown = new int[from + count][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
         }

         // Palettes before first are still read to move the stream past them, then dropped.
         for(int i = 0; i < first + count; ++i) {
            int[] paletteColours = new int[colours];
            for(int j = 0; j < colours; ++j) {
               paletteColours[j] = input.readInt();
            }

            if(i >= first) {
               palettes[from + i - first] = paletteColours;
            }
         }

         input.close();
         // Cached images came from the replaced data and are rebuilt on demand.
         images = null;
         if(last) {
            buildCache();
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Reads an unsigned-short list count, then for each list an unsigned-byte entry count times
    * width shorts, so a frame has at most 255 pieces.
    */
   private static short[][] readLists(DataInputStream input, int width) throws Exception {
      short[][] lists = new short[input.readUnsignedShort()][];
      for(int i = 0; i < lists.length; ++i) {
         lists[i] = new short[input.readUnsignedByte() * width];
         for(int j = 0; j < lists[i].length; ++j) {
            lists[i][j] = input.readShort();
         }
      }

      return lists;
   }

   // makes the images of every module in every palette now instead of at their first drawing
   public void buildCache() {
      for(int p = 0; p < palettes.length; ++p) {
         for(int m = 0; m < pixels.length; ++m) {
            getImage(p, m);
         }
      }
   }

   /**
    * Creates the cache array on first use, sized to the current palettes and modules. Each image
    * is built once by looking up every pixel byte in the palette, with alpha kept.
    */
   private Image getImage(int p, int module) {
      if(p >= palettes.length || palettes[p] == null) {
         p = 0;
      }

      if(images == null) {
         images = new Image[palettes.length][pixels.length];
      }

      if(images[p][module] == null) {
         byte[] source = pixels[module];
         int[] argb = new int[source.length];
         for(int i = 0; i < source.length; ++i) {
            argb[i] = palettes[p][source[i] & 0xff];
         }

         images[p][module] = Image.createRGBImage(argb, moduleWidths[module] & 0xff, moduleHeights[module] & 0xff, true);
      }

      return images[p][module];
   }

   public void release() {
      pixels = null;
      images = null;
      frames = null;
      anims = null;
      // An empty array rather than null, so the next load's growth check and buildCache's loop
      // still work.
      palettes = new int[0][];
   }

   public void setAnimation(int anim) {
      animation = anim;
   }

   public int getFrameCount(int anim) {
      return anims[anim].length;
   }

   public int getModuleWidth(int module) {
      return moduleWidths[module] & 0xff;
   }

   public int getModuleHeight(int module) {
      return moduleHeights[module] & 0xff;
   }

   public void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unusedX, int unusedY) {
      drawFrame(g, anims[anim][frame], x, y, flags, unusedX, unusedY);
   }

   // flags: 1 mirrors the frame left to right, 2 top to bottom
   public void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedX, int unusedY) {
      short[] pieces = frames[frame];
      for(int i = 0; i < pieces.length; i += 3) {
         int module = pieces[i];
         int width = moduleWidths[module] & 0xff;
         int height = moduleHeights[module] & 0xff;
         // A mirrored piece goes to the other side of x: width 16 at offset 4 from x 100 is drawn
         // at 80, spanning 80 to 96 instead of 104 to 120.
         int drawX = (flags & 1) != 0?x - pieces[i + 1] - width:x + pieces[i + 1];
         int drawY = (flags & 2) != 0?y - pieces[i + 2] - height:y + pieces[i + 2];
         // These are MIDP transform codes. 2 mirrors left to right, and 1, a mirror plus a half
         // turn, flips top to bottom. Both together give 3, a half turn.
         int transform = ((flags & 1) != 0?2:0) | ((flags & 2) != 0?1:0);
         g.drawRegion(getImage(palette, module), 0, 0, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }
   }
}
