package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every screen but the game: the menu (3), shown at start and after a game is left, and the ad
 * screen (15), shown when no banner ad is loaded past the free levels. Each shows its line of text
 * and two soft-key labels; FIRE or the left soft key goes to the game, the right soft key ends the
 * program.
 */
public final class Overlay {
   public static final int lineHeight = AppController.font.getHeight();
   public static final int lineGap = 4;
   public static boolean cheatsEnabled = GameCanvas.readByte(31) != 0;
   public int tick;
   private int pendingAction;
   private String text;
   private String leftLabel;
   private String rightLabel;
   private int labelY;
   private int rightX;

   public Overlay(int screenId) {
      this.text = AppController.getText(screenId);
      this.leftLabel = AppController.getText(6);
      this.rightLabel = AppController.getText(4);
      this.labelY = AppController.getScreenHeight() - lineHeight - 1;
      this.rightX = AppController.getScreenWidth() - AppController.drawText(null, this.rightLabel, 0, 0) - 1;
   }

   public final int getPendingAction() {
      return this.pendingAction;
   }

   public final void handleKey(int keyCode, int gameAction) {
      if(keyCode == GameCanvas.keyFire || gameAction == Canvas.FIRE) {
         this.pendingAction = 5;
      } else if(keyCode == GameCanvas.keyBack) {
         // The loop ends, and with it the program.
         AppController.canvas.stopGameLoop();
      }
   }

   public final void handleKeyRelease(int keyCode, int gameAction) {
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, AppController.getScreenWidth(), AppController.getScreenHeight());
      graphics.setColor(16777215);
      AppController.drawText(graphics, this.text, 10000, AppController.getScreenHeight() - lineHeight >> 1);
      AppController.drawLeftLabel(graphics, this.leftLabel, 1, this.labelY);
      AppController.drawRightLabel(graphics, this.rightLabel, this.rightX, this.labelY);
   }
}
