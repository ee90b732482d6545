/*
 * Sets up bonus rounds with bet 10 and win 10. Cards '1' and '2' raise the win to 40, and '0' adds
 * it to the 50 credits, giving 90. With the losing index 4, key '5' shows phase 10 and leaves the
 * credits at 90.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Cards raise the bonus win, '0' collects it, and the losing card forfeits it. */
public class BonusTest {
    @Test
    public void cardsRaiseTheWinZeroCollectsAndTheLosingCardForfeits() throws Exception {
        Phone.start();
        GameScreen game = Phone.play();
        Phone.startBonus(game, 1, 8);
        Phone.key('1');
        Phone.key('2');
        assertEquals(40, game.win);
        Phone.key('0');
        Phone.waitFor(() -> game.phase == 0);
        assertEquals(90, game.credits);
        assertFalse(game.bonusActive);

        Phone.startBonus(game, 1, 4);
        Phone.key('5');
        assertEquals(10, game.phase);
        Phone.waitFor(() -> game.phase == 0);
        assertEquals(90, game.credits);
        assertFalse(game.bonusActive);
    }
}
