/*
 * Drives the ad gate from the menu with a banner that never loads. While level 2 is within a free
 * limit of 5, FIRE starts a game with no pending action. Once the limit is 1, each FIRE yields a
 * game asking for screen 15, and the overlay stays. After the banner gets an image, the same FIRE
 * reaches the title in state 0.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Past the free levels, play waits on screen 15 until a banner ad is loaded. */
public class AdGateTest {
    private static GameScreen fire(GameScreen before) throws Exception {
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.game() != null && Phone.game() != before);
        GameScreen game = Phone.game();
        // The pause lets the new game run its first frames, so its pending action is settled
        // before it is read.
        Thread.sleep(300);
        return game;
    }

    @Test
    public void pastTheFreeLevelsWithNoAdPlayWaitsOnScreenFifteen() throws Exception {
        Phone.start();
        // a banner that never loads
        AppController.canvas.bannerAd = new BannerAd();
        AppController.currentLevel = 2;
        AppController.promo.freeLimit = 5;
        GameScreen game = fire(null);
        assertEquals(0, game.getPendingAction());
        // LEFT_SOFT pauses on the pay table and RIGHT_SOFT there leaves for the menu, so the next
        // FIRE makes a new game.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.overlay() != null);

        AppController.promo.freeLimit = 1;
        game = fire(game);
        assertEquals(15, game.getPendingAction());
        assertNotNull(Phone.overlay());
        game = fire(game);
        assertEquals(15, game.getPendingAction());
        Phone.waitFor(() -> Phone.overlay() != null);

        AppController.canvas.bannerAd.setImage(Image.createImage(240, 40));
        Thread.sleep(300);
        game = fire(game);
        assertEquals(0, game.getPendingAction());
        assertNull(Phone.overlay());
        assertEquals(0, game.state);
    }
}
