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
   // anims: frame lists; palettes: ARGB colours, one row a palette. Each of the four parts is a whole art set (all alike here).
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
      for(int i = 0; i < 4; ++i) {
         parts.add(full);
      }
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

   // ---- menus, strings, font, screens and sounds ----
   // strings[] as GameCanvas holds them; the file has one entry more: loadStrings drops entry 221
   static final String[] STRINGS = new String[227];
   static {
      String[][] texts = {
         {"24", "/frames.bin"}, {"25", "/paths.bin"}, {"27", "/menus.bin"},
         {"38", "Do you want to "}, {"39", "enable sound?"}, {"40", "play the tutorial?"}, {"41", "quit to the main menu?"}, {"42", "exit the game?"},
         {"43", "A new game erases your saved progress. Start a new game?"}, {"44", "Skip"}, {"45", "GAME OVER"},
         {"48", "Continue from the last checkpoint?"}, {"49", "Return to the mission map?"}, {"50", "Continues"}, {"51", "The mission score will be lost."}, {"52", "Unlimited"},
         {"54", "Enemies destroyed"}, {"55", "Full power"}, {"56", "Lives left"}, {"57", "Air kills"}, {"58", "Ground kills"}, {"59", "Rank"}, {"60", "Score"}, {"61", "Total"},
         {"62", "PAUSED"}, {"64", "NEW HIGH SCORE!"}, {"65", "Enter your name"}, {"66", "complete"}, {"67", "No."}, {"68", "Total score"},
         {"70", "Low"}, {"71", "Medium"}, {"72", "High"}, {"73", "Press OK for more games"}, {"74", "PRESS FIRE"}, {"86", "Loading..."},
         {"87", "CHOOSE YOUR AIRCRAFT"}, {"88", "Speed"}, {"89", "Firepower"},
         {"91", "Falcon"}, {"92", "Raptor"}, {"93", "Thunder"}, {"94", "Phantom"},
         {"95", "Falcon: light and quick, a good aircraft to learn with."}, {"96", "Raptor: agile fighter with a strong cannon."},
         {"97", "Thunder: heavy attacker, slow but with the strongest guns."}, {"98", "Phantom: the secret prototype, best at everything."},
         {"100", "/portrait0.png"}, {"101", "/portrait1.png"}, {"102", "/portrait2.png"}, {"103", "/portrait3.png"},
         {"104", "CONGRATULATIONS!^You have flown every mission."}, {"106", "Every mission flown!^A new aircraft awaits you."}, {"107", "Mission"},
         {"108", "MISSION 1"}, {"109", "Coastal Patrol"}, {"110", "Enemy boats are gathering along the coast. Fly the patrol and sink every one of them."},
         {"111", "MISSION 2"}, {"112", "Submarine Base"}, {"113", "A submarine pen hides under the cliffs. Break its defences and bomb the pens."},
         {"114", "MISSION 3"}, {"115", "The Beaches"}, {"116", "Our troops land at dawn. Clear the sky above the beaches and silence the guns."},
         {"117", "MISSION 4"}, {"118", "Night Raid"}, {"119", "An enemy squadron has been seen at the airfield. Strike before it takes off."},
         {"120", "MISSION 5"}, {"121", "The Convoy"}, {"122", "A supply convoy crosses the valley. Stop it before it reaches the front."},
         {"123", "MISSION 6"}, {"124", "The Castle"}, {"125", "The enemy command sits in an old castle. Break through its flak and strike."},
         {"126", "MISSION 7"}, {"127", "Bridges"}, {"128", "Bring down the bridges over the river to cut the enemy off."},
         {"129", "MISSION 8"}, {"130", "Iron Sky"}, {"131", "A flying fortress leads the last enemy fleet. Bring it down."},
         {"132", "MISSION 9"}, {"133", "Final Strike"}, {"134", "The enemy's last base waits in the mountains. End the war today."},
         {"135", "Easy"}, {"136", "Normal"}, {"137", "Hard"}, {"138", "Ace"},
         {"148", "DEBRIEFING"}, {"150", "CONFIRM"}, {"151", "DIFFICULTY"},
         {"152", "HQ: Eagle flight, enemy boats are massing along the coast. Sink them all."}, {"153", "Pilot: Copy that, HQ. Wingmen, stay close and watch the shore guns."},
         {"154", "HQ: Drop bombs on the ground targets. Good hunting!"}, {"155", "Pilot: A huge gunship ahead! Take out its turrets first!"},
         {"156", "HQ: The submarine pens are under those cliffs. Break through."}, {"157", "Pilot: Understood. Going in low."},
         {"158", "Pilot: Their guard ship is coming out. Knock out its guns!"}, {"159", "HQ: Our troops land at dawn. Keep the sky over the beaches clear."},
         {"160", "Pilot: Enemy command plane in sight. It's mine!"}, {"161", "HQ: Night raid, pilot. Their squadron sits on the airfield."},
         {"162", "Pilot: Lights off, guns ready. Let's wake them up."}, {"163", "HQ: Warning! Their heavy bomber has taken off!"},
         {"164", "Pilot: I see it. Engaging now!"}, {"165", "HQ: The supply convoy is on the valley road. Stop every truck."},
         {"166", "Pilot: Their escort leader is here. Taking it down!"}, {"167", "HQ: Enemy command hides in the old castle. Break its flak."},
         {"168", "HQ: Alarm at the castle! Their flagship is launching!"}, {"169", "Pilot: Then we finish this here. Attack!"},
         {"170", "HQ: Bring down the bridges over the river and cut them off."}, {"171", "Pilot: Their river fortress is moving in. Engaging!"},
         {"172", "HQ: The flying fortress leads their last fleet. Stop it."}, {"173", "Pilot: There it is... it blocks out the sky!"},
         {"174", "HQ: Hit its gun turrets, then the hull. You can do it!"}, {"175", "HQ: This is it. Their last base is in the mountains."},
         {"176", "Pilot: Let's end this war today. All wings, follow me!"}, {"177", "HQ: Their final weapon is airborne! Everything you have!"},
         {"178", "Pilot: For everyone back home. Going in!"},
         {"181", "Version "}, {"182", "AirStrike"},
         {"183", "A game by the AirStrike developers."}, {"184", "Design, code and levels: the AirStrike team."}, {"185", "Art and sound: placeholders."},
         {"186", "Thanks to everyone who played and tested."}, {"187", "Thank you for playing!"},
         {"188", "Arrows: fly"}, {"189", "Fire or 5: shoot"}, {"190", "0: bomb   *: special weapon"}, {"191", "OK: pause"},
         {"192", "TUTORIAL"}, {"193", "Use the arrows to fly your aircraft."}, {"194", "Press FIRE or 5 to shoot."}, {"195", "Press 0 to drop a bomb."},
         {"196", "Press * to use your special weapon."}, {"198", "Well done, pilot! You are ready."},
         {"199", "More games"}, {"200", "More games"}, {"203", "On"}, {"204", "Off"}, {"206", "Next"},
         {"211", "Continue"}, {"212", "New game"}, {"213", "Help"}, {"214", "More games"}, {"215", "Options"}, {"216", "High scores"},
         {"217", "Credits"}, {"218", "Exit"}, {"219", "Sound"}, {"220", "Vibration"}, {"221", "Resume"}, {"222", "Main menu"},
         {"225", "Best played with the sound on"}, {"226", "The AirStrike developers present"}};
      for(int i = 0; i < STRINGS.length; ++i) {
         STRINGS[i] = "";
      }
      for(String[] text : texts) {
         STRINGS[Integer.parseInt(text[0])] = text[1];
      }
   }

   // menu rows of 7 bytes: a menu's head row holds its item count in column 5 (and its parent in 3);
   // an item row: text (string 211 + value), the Back key's label (2 Back, 3 No, 255 none), the OK key's (255 none),
   // kind (1 submenu, 2 action, 3 option), target, value
   static final int[][] MENUS = {
      {}, {}, {},
      {0, 0, 0, 0, 0, 8, 0},
      {0, 0, 255, 1, 2, 7, 0}, {1, 0, 255, 1, 2, 1, 0}, {2, 0, 255, 1, 2, 3, 0}, {3, 0, 255, 1, 2, 6, 0},
      {4, 0, 255, 1, 1, 12, 0}, {5, 0, 255, 1, 2, 5, 0}, {6, 0, 255, 1, 2, 4, 0}, {7, 0, 255, 1, 2, 2, 0},
      {0, 0, 0, 0, 0, 2, 0},
      {8, 0, 2, 1, 3, 20, 0}, {9, 0, 2, 1, 3, 21, 0},
      {0, 0, 0, 0, 0, 4, 0},
      {10, 0, 2, 1, 2, 8, 0}, {4, 0, 2, 1, 1, 12, 0}, {2, 0, 2, 1, 2, 3, 0}, {11, 0, 2, 1, 2, 0, 0},
      {0, 0, 0, 0, 0, 4, 0}, {0, 0, 0, 0, 0, 2, 0}};

   static void menuData() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(STRINGS.length + 1);
      for(int i = 0; i < STRINGS.length; ++i) {
         if(i == 221) {
            data.writeUTF("");
         }
         data.writeUTF(STRINGS[i]);
      }
      write("string.bin", bytes.toByteArray());
      bytes = new ByteArrayOutputStream();
      data = new DataOutputStream(bytes);
      data.writeShort(MENUS.length);
      for(int[] row : MENUS) {
         for(int i = 0; i < 7; ++i) {
            data.writeByte(i < row.length?row[i]:0);
         }
      }
      write("menus.bin", bytes.toByteArray());
      font();
      // screens: {w, h, dx, dy, colour} an animation, one frame each
      boxes(36, new int[][]{{320, 240, -160, -120, 1}}, new int[][]{{0, 0xff203060, 0xff405080}, {0, 0xff101828, 0xff203040}});
      boxes(37, new int[][]{{8, 13, -132, -1, 3}, {8, 13, 124, -1, 3}, {240, 13, -120, -1, 5}, {240, 13, -120, -1, 7}, {260, 180, -130, -50, 9},
         {260, 150, -130, -50, 9}, {260, 190, -130, -10, 9}, {1, 1, 0, 0, 1}, {320, 240, -160, -105, 1}, {54, 110, -48, -70, 9},
         {8, 12, -4, -6, 3}, {8, 12, -4, -6, 3}, {24, 24, -12, -12, 11}, {24, 24, -12, -12, 13}, {24, 24, -12, -12, 15}, {24, 24, -12, -12, 17},
         {20, 9, -10, 0, 11}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1},
         {30, 30, -15, -15, 3}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {24, 24, -12, -12, 17},
         {150, 40, 20, -20, 9}, {160, 116, -80, -70, 9}},
         new int[][]{{0, 0xff203060, 0xff405080, 0xffffd040, 0xffa08020, 0xff304070, 0xff506090, 0xff806020, 0xffc0a040, 0xff182848, 0xff6080c0,
            0xffffd700, 0xffb09000, 0xffc0c0c0, 0xff808080, 0xffcd7f32, 0xff8a5522, 0xff404040, 0xff202020}});
      boxes(53, new int[][]{{320, 160, -160, 0, 1}, {320, 64, -160, -14, 3}, {16, 16, -8, -8, 5}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1},
         {4, 4, -2, -2, 5}, {8, 8, -4, -4, 7}, {8, 8, -4, -4, 9}},
         new int[][]{{0, 0xff305830, 0xff487848, 0xff182838, 0xff304860, 0xffffcc00, 0xffa08000, 0xff40ff40, 0xff208020, 0xff909090, 0xff505050}});
      boxes(57, new int[][]{{1, 1, 0, 0, 1}, {120, 60, -60, -60, 1}, {120, 60, -60, -30, 3}}, new int[][]{{0, 0xff305080, 0xff6080c0, 0xff804030, 0xffc06040}});
      boxes(14, new int[][]{{44, 6, -42, -7, 3}, {320, 12, -160, -11, 1}, {1, 1, 0, 0, 1}, {6, 6, -3, -3, 5}, {6, 6, -3, -3, 5},
         {1, 1, 0, 0, 1}, {48, 6, 0, 0, 7}, {44, 6, 0, 0, 9}, {6, 8, 0, -8, 5}},
         new int[][]{{0, 0xff101010, 0xff404040, 0xff202040, 0xff404080, 0xffe0e0e0, 0xff808080, 0xffff8000, 0xff804000, 0xff00c0ff, 0xff006080}});
      boxes(25, new int[][]{{1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {1, 1, 0, 0, 1}, {60, 6, -30, 0, 1}, {60, 6, -30, -6, 1}}, new int[][]{{0, 0xff606060, 0xffa0a0a0}});
      // the loading bar: 17 frames, each a little longer
      int[][] modules = new int[17][];
      byte[][] pixels = new byte[17][];
      int[][] frames = new int[17][];
      int[] anim = new int[17];
      for(int i = 0; i < 17; ++i) {
         modules[i] = new int[]{8 + i * 12, 6};
         pixels[i] = new byte[modules[i][0] * 6];
         java.util.Arrays.fill(pixels[i], (byte)1);
         frames[i] = new int[]{i, -100, -3};
         anim[i] = i;
      }
      sprite(56, modules, pixels, frames, new int[][]{anim}, new int[][]{{0, 0xff00ffdf}});
      png("gameloft.png", 160, 80, 0xd0d0d0);
      for(int i = 0; i < 4; ++i) {
         png("portrait" + i + ".png", 52, 66, 0x406080 + i * 0x201000);
      }
      for(int i = 0; i < 4; ++i) {
         silence("sound" + i + ".wav", i == 3?8000:1600);
      }
   }

   // a sprite of plain boxes, one frame and animation each: {w, h, dx, dy, colour index}, tiled from boxes of at most 32x32
   static void boxes(int id, int[][] specs, int[][] palettes) throws IOException {
      List<int[]> modules = new ArrayList<int[]>();
      List<byte[]> pixels = new ArrayList<byte[]>();
      int[][] frames = new int[specs.length][];
      int[][] anims = new int[specs.length][];
      for(int i = 0; i < specs.length; ++i) {
         List<Integer> pieces = new ArrayList<Integer>();
         for(int y = 0; y < specs[i][1]; y += 32) {
            for(int x = 0; x < specs[i][0]; x += 32) {
               int[] module = {Math.min(32, specs[i][0] - x), Math.min(32, specs[i][1] - y), specs[i][4]};
               int index = 0;
               while(index < modules.size() && !java.util.Arrays.equals(modules.get(index), module)) {
                  ++index;
               }
               if(index == modules.size()) {
                  modules.add(module);
                  byte[] fill = new byte[module[0] * module[1]];
                  java.util.Arrays.fill(fill, (byte)module[2]);
                  pixels.add(fill);
               }
               pieces.add(index);
               pieces.add(specs[i][2] + x);
               pieces.add(specs[i][3] + y);
            }
         }
         frames[i] = pieces.stream().mapToInt(Integer::intValue).toArray();
         anims[i] = new int[]{i};
      }
      sprite(id, modules.toArray(new int[0][]), pixels.toArray(new byte[0][]), frames, anims, palettes);
   }

   // sprite 20, the font: module and frame n draw character n + 33 ('!' to 'z'), 93-99 the soft-key icons,
   // 122-149 the Central European capitals and 150-181 the Cyrillic ones that GameCanvas maps to them
   static void font() throws IOException {
      String[] chars = new String[182];
      for(int c = 33; c <= 122; ++c) {
         chars[c - 33] = String.valueOf((char)c);
      }
      String special = "\u011e\u0130\u015e\u0000\u0000\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0000\u0000\u0160\u0000\u0000\u010c\u010e\u011a\u0147\u0164\u0158\u016e\u0000\u017d\u0000\u0143";
      for(int i = 0; i < 28; ++i) {
         if(special.charAt(i) != 0) {
            chars[122 + i] = String.valueOf(special.charAt(i));
         }
      }
      int[] cyrillic = {181, 149, 150, 151, 152, 68, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 180, 170, 172, 173, 174, 175, 176, 177, 178, 179};
      for(int i = 0; i < cyrillic.length; ++i) {
         if(cyrillic[i] > 149) {
            chars[cyrillic[i]] = String.valueOf((char)(0x410 + i));
         }
      }
      chars[93] = "Back";
      chars[94] = "OK";
      chars[95] = "No";
      chars[99] = "Delete";
      Font font = new Font("DejaVu Sans", Font.BOLD, 9);
      BufferedImage scratch = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = scratch.createGraphics();
      g.setFont(font);
      int[][] modules = new int[182][];
      byte[][] pixels = new byte[182][];
      int[][] frames = new int[182][];
      for(int m = 0; m < 182; ++m) {
         String text = chars[m] == null?"":chars[m];
         int w = m == 96 || m == 97?10:g.getFontMetrics().stringWidth(text) + 2;
         if(w < 3) {
            w = 3;
         }
         g.setColor(Color.BLACK);
         g.fillRect(0, 0, 64, 16);
         g.setColor(Color.WHITE);
         if(m == 96) {
            g.drawRect(1, 1, 7, 7);
         } else if(m == 97) {
            g.fillRect(1, 1, 8, 8);
         } else {
            g.drawString(text, 1, 9);
         }
         modules[m] = new int[]{w, 11};
         pixels[m] = new byte[w * 11];
         for(int y = 0; y < 11; ++y) {
            for(int x = 0; x < w; ++x) {
               pixels[m][y * w + x] = (byte)((scratch.getRGB(x, y) & 0xff) > 100?1:0);
            }
         }
         frames[m] = new int[]{m, m == 93 || m == 95 || m == 99?-w:0, 0};
      }
      sprite(20, modules, pixels, frames, new int[][]{{0}},
         new int[][]{{0, 0xffc0d0ff}, {0, 0xffffffff}, {0, 0xffffd040}, {0, 0xff80ff80}});
   }

   // silent 8 kHz 8-bit mono WAV
   static void silence(String name, int samples) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeBytes("RIFF");
      data.writeInt(Integer.reverseBytes(36 + samples));
      data.writeBytes("WAVEfmt ");
      data.writeInt(Integer.reverseBytes(16));
      data.writeShort(Short.reverseBytes((short)1));
      data.writeShort(Short.reverseBytes((short)1));
      data.writeInt(Integer.reverseBytes(8000));
      data.writeInt(Integer.reverseBytes(8000));
      data.writeShort(Short.reverseBytes((short)1));
      data.writeShort(Short.reverseBytes((short)8));
      data.writeBytes("data");
      data.writeInt(Integer.reverseBytes(samples));
      for(int i = 0; i < samples; ++i) {
         data.writeByte(128);
      }
      write(name, bytes.toByteArray());
   }

   // ---- levels: scene, maps, tiles, paths, frame sets, the actors' sprites ----
   static void levelData() throws IOException {
      actorSprites();
      tileSets();
      paths();
      // frame sets as loadFrames reads them: one set of one frame (palette size 0, frame count, end offsets, data)
      write("frames.bin", new byte[]{0, 1, 0, 9, 0, 0, 1, 0, 4, 0, 0, 0, 0});
      List<byte[]> parts = new ArrayList<byte[]>();
      List<byte[]> scripts = new ArrayList<byte[]>();
      for(int level = 0; level < 9; ++level) {
         parts.add(level(level, scripts));
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(scripts.size());
      for(byte[] script : scripts) {
         data.writeShort(script.length);
         data.write(script);
      }
      parts.add(bytes.toByteArray());
      write("scene.bin", chunks(parts));
   }

   // the sprites GameObject draws: per sprite its animations {w, h, colour, frames}, each a box (an outline when w < 0)
   static void actorSprites() throws IOException {
      int[][] effects = new int[51][];
      int[][] ground = new int[30][];
      java.util.Arrays.fill(effects, new int[]{2, 2, 0xffffff, 1});
      java.util.Arrays.fill(ground, new int[]{2, 2, 0x404040, 1});
      effects[0] = new int[]{16, 16, 0xff8020, 4};
      effects[1] = new int[]{3, 8, 0xffff40, 1};
      effects[2] = new int[]{4, 8, 0x40ffff, 1};
      effects[3] = new int[]{5, 10, 0xffa040, 1};
      effects[4] = new int[]{3, 10, 0xff60ff, 1};
      effects[5] = new int[]{5, 5, 0xff2020, 1};
      effects[6] = new int[]{36, 36, 0xffa020, 5};
      effects[7] = new int[]{12, 12, 0x4080ff, 2};
      effects[8] = new int[]{12, 12, 0x40ff40, 2};
      effects[9] = new int[]{12, 12, 0xc040ff, 2};
      effects[50] = new int[]{-120, 120, 0xffffc0, 6};
      ground[0] = new int[]{24, 24, 0xff6010, 4};
      ground[1] = new int[]{18, 14, 0x302010, 1};
      ground[17] = new int[]{6, 10, 0x606060, 5};
      ground[29] = new int[]{6, 6, 0x606060, 1};
      animSprite(9, effects);
      animSprite(28, ground);
      animSprite(54, new int[][]{{-22, 22, 0xff3030, 1}});
      int[] planes = {0x3070e0, 0x909090, 0x40a050, 0xe0c040};
      for(int i = 0; i < 4; ++i) {
         int[][] anims = new int[8][];
         java.util.Arrays.fill(anims, new int[]{22, 24, planes[i], 1});
         anims[1] = new int[]{16, 24, planes[i], 1};
         anims[2] = anims[1];
         anims[3] = new int[]{10, 24, planes[i], 4};
         anims[7] = new int[]{22, 24, planes[i], 2};
         animSprite(40 + i, anims);
      }
      animSprite(12, new int[][]{{18, 20, planes[1], 1}, {18, 20, planes[2], 1}, {18, 20, planes[0], 1}});
      int[][] enemies = {{8, 16, 16, 0xd03030}, {10, 20, 18, 0xa02020}, {11, 32, 24, 0x806030}, {21, 14, 16, 0x607030}, {32, 12, 12, 0x707070},
         {33, 88, 56, 0x505060}, {34, 16, 16, 0x8090a0}, {35, 24, 56, 0x506080}, {52, 12, 18, 0xa09060}};
      for(int[] enemy : enemies) {
         animSprite(enemy[0], new int[][]{{enemy[1], enemy[2], enemy[3], 2}});
      }
   }

   static void animSprite(int id, int[][] anims) throws IOException {
      int n = anims.length;
      int[][] modules = new int[n][];
      byte[][] pixels = new byte[n][];
      int[][] frames = new int[n][];
      int[][] animList = new int[n][];
      int[][] palettes = new int[3][1 + n * 2];
      for(int i = 0; i < n; ++i) {
         int w = Math.abs(anims[i][0]);
         int h = anims[i][1];
         int rgb = anims[i][2];
         modules[i] = new int[]{w, h};
         pixels[i] = new byte[w * h];
         for(int y = 0; y < h; ++y) {
            for(int x = 0; x < w; ++x) {
               boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
               pixels[i][y * w + x] = (byte)(edge?2 + 2 * i:anims[i][0] < 0?0:1 + 2 * i);
            }
         }
         frames[i] = new int[]{i, -w / 2, -h / 2};
         animList[i] = new int[anims[i][3]];
         java.util.Arrays.fill(animList[i], i);
         int variant = (rgb & 0xff) << 16 | rgb >> 8 & 0xffff;
         palettes[0][1 + 2 * i] = 0xff000000 | rgb;
         palettes[0][2 + 2 * i] = 0xff000000 | rgb >> 1 & 0x7f7f7f;
         palettes[1][1 + 2 * i] = 0xff000000 | variant;
         palettes[1][2 + 2 * i] = 0xff000000 | variant >> 1 & 0x7f7f7f;
         palettes[2][1 + 2 * i] = 0xffffffff;
         palettes[2][2 + 2 * i] = 0xffc0c0c0;
      }
      sprite(id, modules, pixels, frames, animList, palettes);
   }

   // tile sets: one row of eight 16x16 tiles: 0-1 water, 2 sand, 3-4 grass, 5 road, 6 building, 7 forest
   static void tileSets() throws IOException {
      int[][] sets = {
         {0x2060c0, 0x2868c8, 0xd8c080, 0x40a040, 0x48a040, 0x808080, 0xa06040, 0x206020},
         {0x103060, 0x143868, 0x707880, 0x506050, 0x586858, 0x606060, 0x404850, 0x203020},
         {0x3070b0, 0x3878b8, 0xe0d090, 0x70a040, 0x78a848, 0x908870, 0x907050, 0x406020},
         {0x305080, 0x385888, 0xa09070, 0x507040, 0x587848, 0x707070, 0x909090, 0x304020},
         {0x101830, 0x141c38, 0x403830, 0x203018, 0x243418, 0x303030, 0xc03020, 0x101808}};
      String[] names = {"tile0.png", "Submarine.PNG", "Normandy.png"};
      for(int i = 0; i < 3; ++i) {
         BufferedImage image = new BufferedImage(128, 16, BufferedImage.TYPE_INT_RGB);
         paintTiles(image, sets[i]);
         ImageIO.write(image, "png", new File(out, names[i]));
      }
      // the packed castle set: an indexed PNG whose palette (day or night) is chosen at load
      byte[][] colours = new byte[3][16];
      for(int i = 0; i < 16; ++i) {
         int rgb = i < 8?sets[3][i]:detail(sets[3][i - 8]);
         colours[0][i] = (byte)(rgb >> 16);
         colours[1][i] = (byte)(rgb >> 8);
         colours[2][i] = (byte)rgb;
      }
      BufferedImage image = new BufferedImage(128, 16, BufferedImage.TYPE_BYTE_INDEXED, new java.awt.image.IndexColorModel(8, 16, colours[0], colours[1], colours[2]));
      paintTiles(image, sets[3]);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      byte[] file = png.toByteArray();
      int at = 8;
      while(!new String(file, at + 4, 4, "ISO-8859-1").equals("PLTE")) {
         at += 12 + java.nio.ByteBuffer.wrap(file, at, 4).getInt();
      }
      int paletteSize = 12 + java.nio.ByteBuffer.wrap(file, at, 4).getInt();
      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      int bodySize = file.length - at - paletteSize;
      for(int value : new int[]{at, bodySize, paletteSize}) {
         packed.write(value);
         packed.write(value >> 8);
      }
      packed.write(file, 0, at);
      packed.write(file, at + paletteSize, bodySize);
      packed.write(new byte[2]);
      for(int p = 3; p < 5; ++p) {
         ByteArrayOutputStream chunk = new ByteArrayOutputStream();
         chunk.write(file, at + 4, 4);
         for(int i = 0; i < (paletteSize - 12) / 3; ++i) {
            int rgb = i < 8?sets[p][i]:i < 16?detail(sets[p][i - 8]):0;
            chunk.write(rgb >> 16);
            chunk.write(rgb >> 8);
            chunk.write(rgb);
         }
         java.util.zip.CRC32 crc = new java.util.zip.CRC32();
         crc.update(chunk.toByteArray());
         DataOutputStream data = new DataOutputStream(packed);
         data.writeInt(paletteSize - 12);
         data.write(chunk.toByteArray());
         data.writeInt((int)crc.getValue());
      }
      write("German_castle.hdp", packed.toByteArray());
   }

   static int detail(int rgb) {
      return (rgb >> 1 & 0x7f7f7f) + 0x181818;
   }

   static void paintTiles(BufferedImage image, int[] set) {
      Graphics2D g = image.createGraphics();
      for(int t = 0; t < 8; ++t) {
         int x = t * 16;
         g.setColor(new Color(set[t]));
         g.fillRect(x, 0, 16, 16);
         g.setColor(new Color(detail(set[t])));
         if(t < 2) {
            g.drawLine(x + 2 + t * 6, 4, x + 6 + t * 6, 4);
            g.drawLine(x + 8 - t * 6, 11, x + 12 - t * 6, 11);
         } else if(t == 5) {
            g.drawLine(x + 1, 0, x + 1, 15);
            g.drawLine(x + 14, 0, x + 14, 15);
            g.drawLine(x + 8, 2, x + 8, 7);
         } else if(t == 6) {
            g.fillRect(x + 3, 3, 10, 10);
         } else if(t == 7) {
            g.fillOval(x + 2, 2, 12, 12);
         } else {
            g.fillRect(x + 3 + t, 3, 2, 2);
            g.fillRect(x + 11 - t, 10, 2, 2);
         }
      }
   }

   // 101 paths of 13-byte steps: frames, speed x, y (1/16 px), acceleration x, y, animation, shots, shot kind, next step (-1 the following)
   static void paths() throws IOException {
      int[][][] paths = {
         {{255, 0, 40}},
         {{12, 0, 56}, {14, 6, 0, 4, -4, 0, 1}, {255, 64, -8}},
         {{12, 0, 56}, {14, -6, 0, -4, -4, 0, 1}, {255, -64, -8}},
         {{14, 0, 48}, {12, 0, 0, 0, 0, 0, 2}, {255, 0, -56}},
         {{8, 0, 40}, {10, 40, 24, -8}, {10, -40, 24, 8, 0, 0, 0, 0, 1}},
         {{255, 48, 8}},
         {{255, -48, 8}},
         {{24, 0, 32}, {24, 24, 0, 0, 0, 0, 3, 2}, {48, -24, 0, 0, 0, 0, 3, 2}, {24, 24, 0, 0, 0, 0, 0, 0, 1}}};
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(101);
      int end = 0;
      for(int i = 0; i < 101; ++i) {
         end += 1 + (i < paths.length?paths[i].length * 13:0);
         data.writeShort(end);
      }
      for(int i = 0; i < 101; ++i) {
         int[][] steps = i < paths.length?paths[i]:new int[0][];
         data.writeByte(steps.length);
         for(int[] step : steps) {
            for(int j = 0; j < 13; ++j) {
               data.writeByte(j < step.length?step[j]:j == 8?-1:0);
            }
         }
      }
      write("paths.bin", bytes.toByteArray());
   }

   // a scene record: length, type, mode, bits (1 persistent, 2 chained, 4 camera relative, 8 no children, 16 box), layer, x, y, next, [box], params
   static byte[] object(int type, int mode, int bits, int layer, int x, int y, int next, int[] box, int... params) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeByte(0);
      data.writeByte(type);
      data.writeByte(mode);
      data.writeByte(bits | (box != null?16:0));
      data.writeByte(layer);
      data.writeShort(x);
      data.writeShort(y);
      data.writeShort(next);
      for(int value : box != null?box:new int[0]) {
         data.writeByte(value);
      }
      for(int value : params) {
         data.writeByte(value);
      }
      byte[] record = bytes.toByteArray();
      record[0] = (byte)(record.length - 1);
      return record;
   }

   // enemy params: health group, path, fire period, drop item, speed x, y (1/8 px); chains add length and link offsets
   static int[] enemy(int health, int path, int fire, int drop, int speedX, int speedY, int length, int dx, int dy) {
      return new int[]{health, 0, 0, 0, length, dx, dy, 0, path, fire, drop, speedX, speedY};
   }

   // one level: its map, then its scene chunk; its two scripts (intro and boss) go to `scripts`
   static byte[] level(int level, List<byte[]> scripts) throws IOException {
      int rows = 150;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(0);
      data.writeShort(0);
      data.writeShort(20);
      data.writeShort(rows);
      java.util.Random random = new java.util.Random(level);
      for(int r = 0; r < rows; ++r) {
         // the top rows are open sea: the boss's looping section repeats every 16 rows
         int left = r < 52?-1:4 + (int)Math.round(2 * Math.sin((r + 7 * level) / 5.0));
         int right = r < 52?20:15 + (int)Math.round(2 * Math.sin((r + 3 * level) / 8.0));
         for(int c = 0; c < 20; ++c) {
            int tile = (r + c) & 1;
            int bits = 0;
            if(c < left || c > right) {
               tile = c == 1?5:c == left - 1 || c == right + 1?2:new int[]{3, 4, 3, 7, 6}[random.nextInt(5)];
               bits = 1 | (tile == 6?0x20:0) | (tile == 3?random.nextInt(2) << 7:0);
            }
            data.writeByte(bits);
            data.writeByte(tile);
         }
      }
      write(level + ".bin", bytes.toByteArray());

      List<byte[]> list = new ArrayList<byte[]>();
      int start = rows * 16 - 108;
      int[] stops = {start, 1500, 640, 384, 120};
      int[] speeds = {-24, -24, -16, -24, 0};
      for(int i = 0; i < 5; ++i) {
         list.add(object(1, 0, 1, 0, 161, stops[i], i < 4?i + 1:-1, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, speeds[i], 0, i == 2?0x10:0));
      }
      list.add(object(0, 0, 1, 0, 161, start, -1, null));
      list.add(object(3, 0, 1, 0, 0, 0, -1, null));
      list.add(object(5, 0, 1, 4, 160, start + 80, -1, null));
      list.add(object(9, 0, 1, 6, 0, 0, -1, null));
      list.add(object(12, 0, 1, 4, 0, 0, -1, null));
      list.add(object(12, 0, 1, 4, 0, 0, -1, null));
      list.add(object(4, 1, 0, 0, 160, start - 60, -1, null, 0, 0, 0, level * 2));
      list.add(object(51, 0, 4, 5, -20, 150, -1, null, 12, 2, 40, -4));
      list.add(object(4, 1, 0, 0, 160, 560, -1, null, 0, 0, 0, level * 2 + 1));
      // the boss (14) and its parts (15 on)
      int parts = 2 + level / 3;
      int[] boss = enemy(4, 7, 14, -1, 0, 0, 0, 0, 0);
      int[][] offsets = {{-30, 10}, {30, 10}, {0, 22}, {0, -20}};
      for(int i = 1; i < 8; ++i) {
         boss[i] = i <= parts?14 + i:-1;
      }
      list.add(object(33, 0, 0, 2, 160, 300, -1, new int[]{-44, -28, 44, 28}, boss));
      for(int i = 0; i < parts; ++i) {
         list.add(object(34, 0, 4, 3, offsets[i][0], offsets[i][1], -1, null, enemy(2, -1, 18, -1, 0, 0, 0, 0, 0)));
      }
      // waves: a spawner of camera-relative enemies, and ground targets beside it
      int wave = 0;
      for(int y = start - 260; y > 900; y -= 180, ++wave) {
         int kind = (wave + level) % 6;
         int s = list.size();
         int count = kind == 2 || kind == 4?2:1;
         list.add(object(2, 0, kind == 2?8:0, 0, 160, y, -1, null, s + 1, count == 2?s + 2:-1, -1, -1));
         if(kind == 0 || kind == 1) {
            list.add(object(8, 0, 6, 3, kind == 0?60:260, -10, -1, null, enemy(0, kind + 1, 0, kind, 0, 0, 4, 0, -18)));
         } else if(kind == 2) {
            list.add(object(10, 0, 4, 3, 100, -12, -1, null, enemy(1, 3, 12, -1, 0, 0, 0, 0, 0)));
            list.add(object(10, 0, 4, 3, 220, -12, -1, null, enemy(1, 3, 12, -1, 0, 0, 0, 0, 0)));
         } else if(kind == 3) {
            list.add(object(11, 0, 4, 3, 160, -20, -1, null, enemy(2, -1, 10, 0, 0, 12, 0, 0, 0)));
         } else if(kind == 4) {
            list.add(object(10, 0, 4, 3, -12, 40, -1, null, enemy(1, 5, 14, -1, 0, 0, 0, 0, 0)));
            list.add(object(10, 0, 4, 3, 332, 70, -1, null, enemy(1, 6, 14, 1, 0, 0, 0, 0, 0)));
         } else {
            list.add(object(8, 0, 6, 3, 160, -10, -1, null, enemy(0, 4, 0, 2, 0, 0, 5, 0, -16)));
         }
         if(wave % 2 == 0) {
            list.add(object(21, 0, 0, 0, 296, y - 60, -1, null, enemy(1, -1, 16, -1, 0, 8, 0, 0, 0)));
         } else {
            list.add(object(32, 0, 0, 0, 304, y - 100, -1, null, enemy(1, -1, 14, -1, 0, 0, 0, 0, 0)));
         }
         if(wave % 3 == 1) {
            list.add(object(52, 0, 2, 0, 24, y - 80, -1, null, enemy(0, -1, 0, 0, 0, 10, 2, 0, -18)));
         }
         if(wave % 2 == 1) {
            int ship = list.size();
            list.add(object(35, 0, 0, 0, 150, y - 140, ship + 1, new int[]{-12, -28, 12, 28}, enemy(3, -1, 0, 1, 4, 0, 0, 0, 0)));
            list.add(object(32, 0, 4, 1, 0, -14, -1, null, enemy(1, -1, 18, -1, 0, 0, 0, 0, 0)));
         }
      }
      // scripts: the intro (borders, wingmen, a flyby and the briefing) and the boss's warning
      int[][] talk = {{152, 3, 155, 1}, {156, 2, 158, 1}, {159, 1, 160, 1}, {161, 2, 163, 2}, {165, 1, 166, 1},
         {167, 1, 168, 2}, {170, 1, 171, 1}, {172, 1, 173, 2}, {175, 2, 177, 2}};
      scripts.add(new byte[]{8, 1, 4, 1, 9, 1, 3, 12, 1, 5, 2, (byte)talk[level][0], (byte)talk[level][1], 1, 1, 3, 4, 0, 8, 0, 0});
      scripts.add(new byte[]{4, 1, 7, 6, 11, 8, 10, 2, 2, (byte)talk[level][2], (byte)talk[level][3], (byte)(level == 3?3:1), 4, 0, 0});
      ByteArrayOutputStream scene = new ByteArrayOutputStream();
      new DataOutputStream(scene).writeShort(list.size());
      for(byte[] record : list) {
         scene.write(record);
      }
      return scene.toByteArray();
   }
}
