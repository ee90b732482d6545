/*
 * Full-screen canvas that runs the frame loop, routes key and pointer input, and paints either a
 * gameplay screen or an overlay screen inside a play area offset on the display, with corner
 * artwork and a banner ad around it. A thread from startGameLoop calls repaint and serviceRepaints
 * about every frameDelay milliseconds. The first paint reads canvas size and offsets from a
 * resource byte table, loads the corner sprites and builds the first screen. Each later paint asks
 * the active screen for a pending screen id and switches through setScreen. Pointer positions are
 * shifted into play-area coordinates, and taps in the fire or back areas become synthetic key
 * presses.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static boolean separateCorners = false;
   public static boolean fixedLayout;
   public static final int fixedOffsetX;
   public static final int fixedOffsetY;
   /**
    * These initialisers run during class initialisation, so the first readByte call loads the
    * resource table then.
    */
   public static final int keyFire = readByte(20);
   public static final int keyBack = readByte(21);
   public static final int keyStart = readByte(29);
   public static final int keyOther = readByte(30);
   public static final int backgroundCount = readByte(28);
   /**
    * Target milliseconds per frame; setScreen resets it to 25 on every switch.
    */
   private static int frameDelay = 25;
   public static byte[] resourceData;
   private boolean needsClear;
   public int offsetX;
   public int offsetY;
   private int screenId;
   public BannerAd bannerAd;
   private GameScreen gameScreen;
   private Overlay overlay;
   private boolean firstPaint;
   private int canvasWidth;
   private int canvasHeight;
   public SpriteSheet cornerTopLeft;
   public SpriteSheet cornerTopRight;
   public SpriteSheet cornerBottomLeft;
   public SpriteSheet cornerBottomRight;
   private long frameTime;
   private long lastFrameTime;
   public int pointerX;
   public int pointerY;
   public boolean inFireArea;
   public int fireAreaX;
   public int fireAreaY;
   public int fireAreaW;
   public int fireAreaH;
   public boolean inBackArea;
   public int backAreaX;
   public int backAreaY;
   public int backAreaW;
   public int backAreaH;
   public boolean pointerDown;
   public boolean released;
   public boolean adVisible;
   public Hud hud;
   /**
    * Count of upcoming paints that also redraw the corners and the ad; it starts at 1 so the first
    * paint draws them.
    */
   public int pendingFrames;
   public static int borderWidth;
   public static int borderHeight;
   /**
    * The loop runs only while the current thread equals this field; stopGameLoop nulls it so run
    * ends at its next check.
    */
   private volatile Thread gameThread = null;

   public GameCanvas(int screenId) {
      this.firstPaint = true;
      this.needsClear = true;
      this.screenId = screenId;
      this.canvasWidth = 0;
      this.canvasHeight = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.pendingFrames = 1;
      this.pointerX = 0;
      this.pointerY = 0;
      this.inFireArea = false;
      this.fireAreaX = 0;
      this.fireAreaY = 0;
      this.fireAreaW = 0;
      this.fireAreaH = 0;
      this.inBackArea = false;
      this.backAreaX = 0;
      this.backAreaY = 0;
      this.backAreaW = 0;
      this.backAreaH = 0;
      this.pointerDown = false;
      this.released = false;
      this.gameScreen = null;
      this.overlay = null;
      this.frameTime = 0L;
      this.lastFrameTime = 0L;
      this.setFullScreenMode(true);
   }

   protected final void updateHover() {
      // Edges are excluded: a fire area at x 10 with width 20 matches pointer x 11 through 29
      // only.
      this.inFireArea = (this.pointerX > this.fireAreaX) && (this.pointerY > this.fireAreaY) && (this.pointerX < (this.fireAreaX + this.fireAreaW)) && (this.pointerY < (this.fireAreaY + this.fireAreaH));
      this.inBackArea = (this.pointerX > this.backAreaX) && (this.pointerY > this.backAreaY) && (this.pointerX < (this.backAreaX + this.backAreaW)) && (this.pointerY < (this.backAreaY + this.backAreaH));
   }

   private void dispatchKey(boolean pressed, int keyCode, int gameAction) {
      if(this.gameScreen != null) {
         if(pressed) {
            this.gameScreen.processKey(keyCode, gameAction);
         } else {
            this.gameScreen.processKeyRelease(keyCode, gameAction);
         }
      }

      if(this.overlay != null) {
         if(pressed) {
            this.overlay.handleKey(keyCode, gameAction);
         } else {
            this.overlay.handleKeyRelease(keyCode, gameAction);
         }
      }

   }

   public static final int getFrameDelay() {
      return frameDelay;
   }

   /** Reads a big-endian 16-bit value from the resource table. */
   public static final int readShort(int offset) {
      // Both bytes are masked so a negative byte does not sign-extend: bytes 0x01 and 0x40 give
      // 256 + 64 = 320.
      return ((readByte(offset) & 255) << 8) + (readByte(offset + 1) & 255);
   }

   public static final int readByte(int offset) {
      if(resourceData == null) {
         resourceData = AppController.loadResourceData();
      }

      // Offsets past the end of the table read as 0. The byte comes back signed, in -128..127.
      return offset < resourceData.length?resourceData[offset]:0;
   }

   public final void updateAdState() {
      this.adVisible = this.bannerAd.isAdLoaded();
   }

   private void handleKeyEvent(boolean pressed, int keyCode) {
      int gameAction = 0;

      try {
         // getGameAction may throw for an unmapped code; the action then stays 0 and the key is
         // still dispatched.
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      this.dispatchKey(pressed, keyCode, gameAction);
   }

   private void loadSprites() {
      this.cornerTopLeft = new SpriteSheet(0, "/k78.hex");
      // A first corner sheet with frames means all four corners come from separate files.
      if(this.cornerTopLeft.getFrameCount() > 0) {
         separateCorners = true;
         this.cornerTopRight = new SpriteSheet(0, "/k79.hex");
         this.cornerBottomLeft = new SpriteSheet(0, "/k80.hex");
         this.cornerBottomRight = new SpriteSheet(0, "/k81.hex");
      }
   }

   public final void drawLayout(Graphics graphics) {
      // Nothing is drawn when the top-left sheet has no first frame.
      if(this.cornerTopLeft.frameAt(0) != null) {
         // When the four sheets share one file, each corner draws frames 0 and 1 at fixed spots,
         // with the right corners at x 88 and the bottom corners at y 104. Otherwise the other
         // corners are placed by the top-left frame's size, minus the border.
         if(!fixedLayout && !separateCorners) {
            this.cornerTopLeft.draw(graphics, 0, -borderWidth, -borderHeight);
            this.cornerTopLeft.draw(graphics, 1, -borderWidth, -borderHeight);
            this.cornerTopRight.draw(graphics, 0, 88, -borderHeight);
            this.cornerTopRight.draw(graphics, 1, 88, -borderHeight);
            this.cornerBottomLeft.draw(graphics, 0, -borderWidth, 104);
            this.cornerBottomLeft.draw(graphics, 1, -borderWidth, 104);
            this.cornerBottomRight.draw(graphics, 0, 88, 104);
            this.cornerBottomRight.draw(graphics, 1, 88, 104);
         } else {
            this.cornerTopLeft.draw(graphics, 0, -borderWidth, -borderHeight);
            this.cornerTopRight.draw(graphics, 0, this.cornerTopLeft.getFrameWidth() - borderWidth, -borderHeight);
            this.cornerBottomLeft.draw(graphics, 0, -borderWidth, this.cornerTopLeft.getFrameHeight() - borderHeight);
            this.cornerBottomRight.draw(graphics, 0, this.cornerTopLeft.getFrameWidth() - borderWidth, this.cornerTopLeft.getFrameHeight() - borderHeight);
         }
      }
   }

   public static final void setFrameDelay(int delay) {
      frameDelay = delay;
   }

   protected final void setFireArea(int x, int y, int width, int height) {
      this.fireAreaX = x;
      this.fireAreaY = y;
      this.fireAreaW = width;
      this.fireAreaH = height;
   }

   protected final void setBackArea(int x, int y, int width, int height) {
      this.backAreaX = x;
      this.backAreaY = y;
      this.backAreaW = width;
      this.backAreaH = height;
   }

   protected final void setScreen(int newScreenId) {
      // An id of 0 means no change, so paint can pass the screens' pending action every frame.
      if(newScreenId != 0) {
         // Both screens are dropped and memory collected before the next one is built.
         AppController.releaseResources();
         this.gameScreen = null;
         this.overlay = null;
         System.gc();
         setFrameDelay(25);
         this.screenId = newScreenId;
         if(this.screenId == 5) {
            this.gameScreen = new GameScreen();
         } else {
            this.overlay = new Overlay(this.screenId);
         }

         this.frameTime = System.currentTimeMillis();
         // A switch adds two border and ad redraws.
         this.pendingFrames += 2;
      }

   }

   protected final void hideNotify() {
      AppController.requestPause();
   }

   protected final void keyPressed(int keyCode) {
      this.handleKeyEvent(true, keyCode);
   }

   protected final void keyReleased(int keyCode) {
      this.handleKeyEvent(false, keyCode);
   }

   protected final void paint(Graphics graphics) {
      if(this.needsClear) {
         this.needsClear = false;
         graphics.setColor(0);
         // Cleared to black only once; 1024x1024 is meant to cover the whole canvas.
         graphics.fillRect(0, 0, 1024, 1024);
      }

      if(this.firstPaint) {
         this.firstPaint = false;
         // Canvas size comes from offsets 36 and 38 of the table; a width of 0 means the real
         // canvas size is used instead.
         this.canvasWidth = readShort(36);
         this.canvasHeight = readShort(38);
         if(this.canvasWidth == 0) {
            this.canvasWidth = this.getWidth();
            this.canvasHeight = this.getHeight();
         }

         // With table values of, say, 10 and 20, the play area sits at (10, 20) and the border
         // becomes 10x20 instead of 32x56.
         if(fixedOffsetX > 0 || fixedOffsetY > 0) {
            fixedLayout = true;
            borderWidth = fixedOffsetX;
            borderHeight = fixedOffsetY;
            this.loadSprites();
         } else {
            this.loadSprites();
            if(!separateCorners) {
               this.cornerTopLeft = new SpriteSheet(0, "/k81.hex");
               this.cornerTopRight = new SpriteSheet(32, "/k81.hex");
               this.cornerBottomLeft = new SpriteSheet(1024, "/k81.hex");
               this.cornerBottomRight = new SpriteSheet(1056, "/k81.hex");
            }
         }

         // The first screen is built only now, once the layout is known; an initial id of 0 builds
         // none.
         this.setScreen(this.screenId);
         if(fixedLayout) {
            this.offsetX = fixedOffsetX;
            this.offsetY = fixedOffsetY;
         } else {
            // centre the 176x208 play area on the screen
            this.offsetX = this.canvasWidth - AppController.getScreenWidth() >> 1;
            // Subtraction binds before the shift: a 240x320 canvas gives (240 - 176) >> 1 = 32 and
            // (320 - 208) >> 1 = 56.
            this.offsetY = this.canvasHeight - AppController.getScreenHeight() >> 1;
         }

         if(this.bannerAd == null) {
            this.bannerAd = new BannerAd();
            this.hud = new Hud();
            // The ad position from offsets 40 and 42 is in canvas coordinates and is shifted into
            // play-area coordinates because drawing happens after the translate.
            this.bannerAd.initAd(readShort(40) - this.offsetX, readShort(42) - this.offsetY, AppController.sMain);
         }
      }

      graphics.translate(this.offsetX, this.offsetY);

      try {
         int nextScreen = 0;
         if(this.overlay != null) {
            ++this.overlay.tick;
         }

         if(this.overlay != null) {
            nextScreen = this.overlay.getPendingAction();
         }

         if(this.gameScreen != null) {
            // If both screens exist the game screen's answer wins, though setScreen only ever
            // keeps one of them.
            nextScreen = this.gameScreen.getPendingAction();
         }

         this.setScreen(nextScreen);

         // A new ad image or a tap on the ad asks for two more border and ad redraws.
         if(this.bannerAd.pollAd()) {
            this.pendingFrames += 2;
         }
         if(this.pendingFrames > 0) {
            --this.pendingFrames;
            // After the translate, the canvas origin sits at minus the offset, so this clip covers
            // the whole canvas for the border pass.
            graphics.setClip(-this.offsetX, -this.offsetY, this.canvasWidth, this.canvasHeight);
            this.drawLayout(graphics);
            this.bannerAd.drawAd(graphics);
         }
         // Screens then paint clipped to the play area.
         graphics.setClip(0, 0, AppController.getScreenWidth(), AppController.getScreenHeight());
         if(this.overlay != null) {
            this.overlay.paint(graphics);
         }
         if(this.gameScreen != null) {
            this.gameScreen.paint(graphics);
         }
      } catch (Exception e) {
      }


      graphics.translate(-this.offsetX, -this.offsetY);
      this.updateAdState();
   }

   protected final void pointerDragged(int x, int y) {
      this.updatePointer(x, y);
   }

   protected final void updatePointer(int x, int y) {
      
      this.pointerX = x - this.offsetX;
      this.pointerY = y - this.offsetY;
      this.updateHover();
   }

   protected final void pointerPressed(int x, int y) {
      this.pointerX = x - this.offsetX;
      this.pointerY = y - this.offsetY;
      this.updateHover();
      if(this.gameScreen != null) {
         // The game screen is told whether the press landed in the fire or back area.
         this.gameScreen.handlePointerPress(this.pointerX, this.pointerY, this.inFireArea || this.inBackArea);
      }

      this.pointerDown = true;
   }

   protected final void pointerReleased(int x, int y) {
      this.pointerX = x - this.offsetX;
      this.pointerY = y - this.offsetY;
      // The ad sees every release first, in the same coordinates it is drawn in.
      this.bannerAd.handleClick(this.pointerX, this.pointerY, AppController.sMain);
      // A release the game screen does not consume acts as a tap. Inside the fire area it is
      // keyFire, inside the back area keyBack. The fire area is checked first.
      if(this.gameScreen != null && !this.gameScreen.handlePointer(this.pointerX, this.pointerY, this.inFireArea || this.inBackArea)) {
         // These flags still hold the values from the last press or drag, since this method does
         // not call updateHover.
         if(this.inFireArea) {
            this.keyPressed(keyFire);
            this.keyReleased(keyFire);
         } else if(this.inBackArea) {
            this.keyPressed(keyBack);
            this.keyReleased(keyBack);
         }
      }

      // Overlay screens always get taps as keys, without being asked first.
      if(this.overlay != null) {
         if(this.inFireArea) {
            this.keyPressed(keyFire);
            this.keyReleased(keyFire);
         } else if(this.inBackArea) {
            this.keyPressed(keyBack);
            this.keyReleased(keyBack);
         }
      }
      this.pointerDown = false;
      this.released = true;
   }

   public final void run() {
    boolean started = false;
    try {
        while(Thread.currentThread() == this.gameThread) {
            started = true;
            this.frameTime = System.currentTimeMillis();
            
            // a long gap between frames means the application was suspended
            if(this.lastFrameTime != 0L) {
                long elapsed = this.frameTime - this.lastFrameTime;
                if(elapsed > 2500L) AppController.requestPause();
            }
            this.lastFrameTime = this.frameTime;
            
            // Checked again because stopGameLoop may have cleared the thread since the loop test.
            if(this.gameThread != null) {
                this.repaint();
                this.serviceRepaints();
            }
            
            // The wait fills the rest of the frame: with frameDelay 25 and 10 ms spent painting it
            // is 15 ms, and an overrun frame still waits 2 ms.
            long sleepTime = frameDelay + this.frameTime - System.currentTimeMillis();
            if(sleepTime <= 0L) sleepTime = 2L;
            synchronized(this) {
                this.wait(sleepTime);
            }
        }
    } catch(Exception e) {
    }
    // Leaving the loop after at least one frame, whether by stopGameLoop or by an exception, exits
    // the application.
    if(started) AppController.exit();
    }
   protected final void sizeChanged(int width, int height) {
      // A size change schedules three border and ad redraws and pauses the game.
      this.pendingFrames += 3;
      AppController.requestPause();
   }

   public final synchronized void startGameLoop() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final synchronized void stopGameLoop() {
      try {
         if(this.gameScreen != null) {
            // Progress is saved before the loop is told to stop, and a failure while saving does
            // not block the stop.
            this.gameScreen.saveProgress();
         }
      } catch (Exception e) {
      }

      this.gameThread = null;
   }

   static {
      // Masked to 0..255. A nonzero value at offset 34 or 35 later replaces the default border
      // size of 32x56 and fixes the screen offset.
      fixedOffsetX = readByte(34) & 255;
      fixedOffsetY = readByte(35) & 255;
      // Default border size, used as negative corner offsets in drawLayout; the first paint
      // replaces it when fixed offsets are set.
      borderWidth = 32;
      borderHeight = 56;
   }
}
