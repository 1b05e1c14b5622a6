// Writes the game's data files into src/main/resources (run by hand, output committed):
//    java tools/MakeData.java src/main/resources
// The art and sound it makes are blank placeholders: plain shapes of the right size, silence.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
   static File out;

   public static void main(String[] args) throws IOException {
      out = new File(args.length > 0?args[0]:"src/main/resources");
      out.mkdirs();
      menuData();
      levelData();
   }

   static void write(String name, byte[] data) throws IOException {
      FileOutputStream stream = new FileOutputStream(new File(out, name));
      stream.write(data);
      stream.close();
   }

   static void png(String name, int width, int height, int rgb) throws IOException {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, width, height);
      g.setColor(new Color(rgb).darker());
      g.drawRect(0, 0, width - 1, height - 1);
      ImageIO.write(image, "png", new File(out, name));
   }

   // a chunked file as openChunk reads it: count, cumulative end offsets, then the chunks
   static byte[] chunks(List<byte[]> parts) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(parts.size());
      int end = 0;
      for(byte[] part : parts) {
         end += part.length;
         data.writeShort(end);
      }
      for(byte[] part : parts) {
         data.write(part);
      }
      return bytes.toByteArray();
   }

   // ---- sprites (the format Sprite.load reads) ----
   // modules: {w, h}; pixels[m]: w*h palette indices (0 = transparent); frames: {module, dx, dy, module, dx, dy ...};
   // anims: frame lists; palettes: ARGB colours, one row a palette. Parts 0 and 3 hold everything, parts 1 and 2 the palettes.
   static void sprite(int id, int[][] modules, byte[][] pixels, int[][] frames, int[][] anims, int[][] palettes) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(modules.length);
      for(int[] module : modules) {
         data.writeByte(module[0]);
         data.writeByte(module[1]);
      }
      data.writeShort(frames.length);
      for(int[] frame : frames) {
         data.writeByte(frame.length / 3);
         for(int value : frame) {
            data.writeShort(value);
         }
      }
      data.writeShort(anims.length);
      for(int[] anim : anims) {
         data.writeByte(anim.length);
         for(int value : anim) {
            data.writeShort(value);
         }
      }
      for(byte[] modulePixels : pixels) {
         data.write(modulePixels);
      }
      byte[] geometry = bytes.toByteArray();
      byte[] colours = palettes(palettes);
      List<byte[]> parts = new ArrayList<byte[]>();
      byte[] full = new byte[geometry.length + colours.length];
      System.arraycopy(geometry, 0, full, 0, geometry.length);
      System.arraycopy(colours, 0, full, geometry.length, colours.length);
      parts.add(full);
      parts.add(colours);
      parts.add(colours);
      parts.add(full);
      write("sprite" + id + ".bin", chunks(parts));
   }

   static byte[] palettes(int[][] palettes) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeByte(palettes.length);
      data.writeByte(palettes[0].length);
      for(int[] palette : palettes) {
         for(int colour : palette) {
            data.writeInt(colour);
         }
      }
      return bytes.toByteArray();
   }

   // a placeholder sprite: every one of `anims` animations has `frames` frames of a w x h box centred on the anchor
   static void boxSprite(int id, int anims, int frames, int w, int h, int rgb) throws IOException {
      byte[] pixels = new byte[w * h];
      for(int y = 0; y < h; ++y) {
         for(int x = 0; x < w; ++x) {
            pixels[y * w + x] = (byte)(x == 0 || y == 0 || x == w - 1 || y == h - 1?2:1);
         }
      }
      int[][] animList = new int[anims][frames];
      int[][] palettes = {{0, 0xff000000 | rgb, 0xff000000 | (rgb >> 1 & 0x7f7f7f)}, {0, 0xffffffff, 0xff808080}};
      sprite(id, new int[][]{{w, h}}, new byte[][]{pixels}, new int[][]{{0, -w / 2, -h / 2}}, animList, palettes);
   }

   // ---- menus, strings, font, screens and sounds ----
   static void menuData() throws IOException {
   }

   // ---- levels: scene, maps, tiles, paths, frame sets, the actors' sprites ----
   static void levelData() throws IOException {
   }
}
