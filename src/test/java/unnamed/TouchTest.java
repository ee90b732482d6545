package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Taps on the touch buttons and the menu's and pay table's labels act as their keys; outside play a tap is FIRE. */
public class TouchTest {
    @Test
    public void touchButtonsOfPlayAndBonusActAsTheirKeys() throws Exception {
        Phone.start();
        // the menu's left label, "Play"
        Phone.tap(5, 207 - Overlay.lineHeight / 2);
        Phone.waitFor(() -> Phone.game() != null);
        GameScreen game = Phone.game();
        Phone.tap(88, 100);
        Phone.waitFor(() -> game.state == 3);

        Phone.tap(88, 161);
        assertEquals(10, game.bet);
        Phone.tap(88, 80);
        Phone.waitFor(() -> game.phase == 2);
        for (int reel = 0; reel < 3; reel++) {
            game.reels[reel][1] = 0;
        }
        Phone.waitFor(() -> game.phase == 0);
        assertEquals(50 - 10 + 100, game.credits);

        game.phase = 5;
        Phone.tap(88, 139);
        assertArrayEquals(new boolean[] {false, true, false}, game.held);
        game.held[1] = false;

        Phone.startBonus(game, 1, 8);
        Phone.tap(48, 51);
        assertEquals(20, game.win);
        Phone.tap(88, 161);
        assertEquals(6, game.phase);
        Phone.waitFor(() -> game.phase == 0);

        game.credits = 500;
        Phone.tap(88, 25);
        assertEquals(5, game.state);
        Phone.tap(88, 100);
        assertEquals(6, game.state);
        Phone.tap(88, 100);
        Phone.waitFor(() -> game.state == 3);
        assertEquals(2, game.level);

        // the pay table's labels: "Play" resumes, "Menu" saves and opens the menu
        Phone.doubleTap();
        Phone.tap(5, 207 - Overlay.lineHeight / 2);
        assertEquals(3, game.state);
        Phone.doubleTap();
        Phone.tap(172, 207 - Overlay.lineHeight / 2);
        Phone.waitFor(() -> Phone.overlay() != null);
    }
}
