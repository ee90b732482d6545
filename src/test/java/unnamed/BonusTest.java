package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: cards raise the bonus win, '0' collects it, and the losing card forfeits it. */
public class BonusTest {
    private static void startBonus(GameScreen game, int loseIndex) {
        // the bonus round follows a loss by chance; this sets it up as updatePhase does
        game.bet = 10;
        game.win = 10;
        game.bonusStep = 1;
        game.bonusLoseIndex = loseIndex;
        for (int card = 0; card < 9; card++) {
            game.bonusCards[card] = 1;
        }
        game.bonusActive = true;
        game.phase = 9;
    }

    @Test
    public void cardsRaiseTheWinZeroCollectsAndTheLosingCardForfeits() throws Exception {
        Phone.start();
        GameScreen game = Phone.play();
        startBonus(game, 8);
        Phone.key('1');
        Phone.key('2');
        assertEquals(40, game.win);
        Phone.key('0');
        Phone.waitFor(() -> game.phase == 0);
        assertEquals(90, game.credits);
        assertFalse(game.bonusActive);

        startBonus(game, 4);
        Phone.key('5');
        assertEquals(10, game.phase);
        Phone.waitFor(() -> game.phase == 0);
        assertEquals(90, game.credits);
        assertFalse(game.bonusActive);
    }
}
