package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** FIRE spins for the bet, the reels stop left to right, and the middle row pays. */
public class SpinTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void fireSpinsStopsTheReelsLeftToRightAndPaysTheMiddleRow() throws Exception {
        GameScreen game = Phone.play();
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.phase == 2);
        assertEquals(45, game.credits);
        // a triple of symbol 1 on the middle row pays 15 times the bet
        for (int reel = 0; reel < 3; reel++) {
            game.reels[reel][0] = 0;
            game.reels[reel][1] = 1;
            game.reels[reel][2] = 2;
        }
        assertArrayEquals(new boolean[] {true, true, true}, game.spinning);
        Phone.waitFor(() -> game.phase == 3);
        assertArrayEquals(new boolean[] {false, true, true}, game.spinning);
        Phone.waitFor(() -> game.phase == 4);
        assertArrayEquals(new boolean[] {false, false, true}, game.spinning);
        Phone.waitFor(() -> game.phase == 6);
        assertEquals(75, game.win);
        Phone.waitFor(() -> game.phase == 0);
        assertEquals(45 + 75, game.credits);
    }
}
