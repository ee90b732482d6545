/*
 * With cheats off, '*' leaves play in state 3. With cheats on, it opens the level-up state 5
 * without charging and raises the level to 2. Two FIREs then return to play with the next price
 * 400.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** With cheats on, '*' gives the next level, and a corner press then another buys it. */
public class CheatTest {
    @Test
    public void starAndTheCornerPressBuyTheNextLevelOnlyWithCheatsOn() throws Exception {
        Phone.start();
        GameScreen game = Phone.play();
        assertFalse(Overlay.cheatsEnabled);
        Phone.key('*');
        assertEquals(3, game.state);

        Overlay.cheatsEnabled = true;
        game.credits = 500;
        Phone.key('*');
        assertEquals(5, game.state);
        assertEquals(500, game.credits);
        assertEquals(2, AppController.currentLevel);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.state == 3 && game.levelPrice == 400);

        // The tap near the top-left corner comes first. The later press right of the touch buttons
        // reaches state 5 while still held.
        Phone.tap(10, 10);
        Thread.sleep(500);
        GameCanvas canvas = AppController.canvas;
        // a press right of the touch buttons
        Phone.display().pointerPressed(canvas.offsetX + 160, canvas.offsetY + 100);
        Phone.waitFor(() -> game.state == 5);
        Phone.display().pointerReleased(canvas.offsetX + 160, canvas.offsetY + 100);
        // 500 credits less the price of 400 leaves 100, and the level becomes 3.
        assertEquals(100, game.credits);
        assertEquals(3, AppController.currentLevel);
    }
}
