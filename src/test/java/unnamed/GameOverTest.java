package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Losing the last credits ends the game, and FIRE starts a new one with 50 and bet 5. */
public class GameOverTest {
    @Test
    public void losingTheLastCreditsEndsTheGameAndFireStartsANewOne() throws Exception {
        Phone.start();
        GameScreen game = Phone.play();
        game.credits = 5;
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.phase == 2);
        for (int reel = 0; reel < 3; reel++) {
            game.reels[reel][1] = (byte) (reel + 1);
        }
        Phone.waitFor(() -> game.state == 9);
        assertEquals(0, game.credits);
        assertEquals(50, AppController.savedCredits);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.state == 0 && game.credits == 50);
        assertEquals(5, game.bet);
    }
}
