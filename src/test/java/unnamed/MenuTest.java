package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The menu's left soft key opens the game's title, and FIRE there starts play. */
public class MenuTest {
    @Test
    public void leftSoftKeyOpensTheTitleAndFireStartsPlay() throws Exception {
        Phone.start();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.game() != null);
        GameScreen game = Phone.game();
        assertEquals(0, game.state);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.state == 3);
        assertEquals(50, game.credits);
        assertEquals(5, game.bet);
        assertEquals(0, game.phase);
    }
}
