package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the canvas and the promo loader, keeps the saved progress, and serves
 * resources, record stores, sprites, text and random numbers to the other classes.
 */
public final class AppController extends MIDlet {
   public static AppController sMain;
   public static GameCanvas canvas;
   public static ConfigLoader promo;
   public static int currentLevel;
   public static int savedBet;
   public static int savedCredits;
   public static boolean pauseRequested;
   public static final String resourcePrefix = "/k";
   public static String[] spritePaths = new String[0];
   public static SpriteSheet[] sprites = new SpriteSheet[0];
   public static int[] spriteFlags = new int[0];
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private static final Random random = new Random();

   protected final void startApp() {
      // startApp also runs when the MIDlet resumes from a pause; only a new instance starts up.
      if(sMain != this) {
         sMain = this;
         loadSettings();
         promo = new ConfigLoader();
         canvas = new GameCanvas(3);
         canvas.startGameLoop();
      }

      proceed();
   }

   protected final void pauseApp() {
      requestPause();
   }

   protected final void destroyApp(boolean unconditional) {
      // The loop saves the game's progress as it stops.
      canvas.stopGameLoop();
   }

   public static final void requestPause() {
      pauseRequested = true;
   }

   public static final void exit() {
      sMain.notifyDestroyed();
   }

   /** Play goes on: the canvas is shown again. */
   public static final void proceed() {
      Display display = Display.getDisplay(sMain);
      // Setting the shown canvas again would hide it first, and hiding pauses the game.
      if(display.getCurrent() != canvas) {
         display.setCurrent(canvas);
      }
   }

   private static void loadSettings() {
      currentLevel = 1;
      savedBet = 5;
      savedCredits = 50;
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("rms_game")));
         currentLevel = in.readInt();
         savedBet = in.readInt();
         savedCredits = in.readInt();
      } catch (Exception e) {
         // No saved game yet: the defaults stand.
      }
   }

   public static final void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(currentLevel);
         out.writeInt(savedBet);
         out.writeInt(savedCredits);
         writeRecord("rms_game", bytes.toByteArray());
      } catch (Exception e) {}
   }

   /** Each record store holds one record; this returns it, or null when there is none. */
   public static final byte[] readRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   public static final void writeRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {}
   }

   public static final void deleteRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {}
   }

   public static final InputStream openResource(String path) {
      return AppController.class.getResourceAsStream(path);
   }

   /** A resource's whole bytes, or null when it is missing. */
   public static final byte[] readResource(String path) {
      try {
         InputStream in = openResource(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         for(int count = in.read(buffer); count > 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
         }
         in.close();
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /** The data table: key codes, colour factors, counts and screen positions. */
   public static final byte[] loadResourceData() {
      return readResource("/k00.hex");
   }

   public static final SpriteSheet findSprite(String path, int flags) {
      for(int i = 0; i < spritePaths.length; ++i) {
         if(path.equals(spritePaths[i]) && spriteFlags[i] == flags) {
            return sprites[i];
         }
      }

      return null;
   }

   /** Makes the cache one entry longer, so index id has room. */
   public static final void growSpriteCache(int id) {
      String[] paths = new String[id + 1];
      SpriteSheet[] sheets = new SpriteSheet[id + 1];
      int[] flags = new int[id + 1];
      System.arraycopy(spritePaths, 0, paths, 0, id);
      System.arraycopy(sprites, 0, sheets, 0, id);
      System.arraycopy(spriteFlags, 0, flags, 0, id);
      spritePaths = paths;
      sprites = sheets;
      spriteFlags = flags;
   }

   public static final void releaseResources() {
      spritePaths = new String[0];
      sprites = new SpriteSheet[0];
      spriteFlags = new int[0];
   }

   public static final int getScreenWidth() {
      return 176;
   }

   public static final int getScreenHeight() {
      return 208;
   }

   public static final int random(int n) {
      return random.nextInt(n);
   }

   public static final String randomString(int length) {
      StringBuffer text = new StringBuffer();
      for(int i = 0; i < length; ++i) {
         text.append((char)('a' + random(26)));
      }

      return text.toString();
   }

   /** Line n of the text resource, counted from 0. */
   public static final String getText(int n) {
      String lines = new String(readResource("/k40.hex"));
      int start = 0;
      for(int i = 0; i < n; ++i) {
         start = lines.indexOf('\n', start) + 1;
      }

      return lines.substring(start, lines.indexOf('\n', start));
   }

   /**
    * Draws text in the current colour and returns its width. A null g only measures; x 10000
    * centres the text in the play area.
    */
   public static final int drawText(Graphics g, String text, int x, int y) {
      int width = font.stringWidth(text);
      if(g != null) {
         if(x == 10000) {
            x = getScreenWidth() - width >> 1;
         }

         g.setFont(font);
         g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }

      return width;
   }

   // A tap on a label acts as its soft key: the canvas sends keyFire for the fire area and keyBack
   // for the back area. Both are exclusive on every edge, so they reach one pixel past the text.
   public static final void drawLeftLabel(Graphics g, String text, int x, int y) {
      canvas.setFireArea(x - 2, y - 1, drawText(g, text, x, y) + 3, Overlay.lineHeight + 2);
   }

   public static final void drawRightLabel(Graphics g, String text, int x, int y) {
      canvas.setBackArea(x - 1, y - 1, drawText(g, text, x, y) + 3, Overlay.lineHeight + 2);
   }
}
