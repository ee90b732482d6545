/*
 * Checks the game's payout, counting, bonus and save rules by writing fields of one running,
 * paused GameScreen and then calling updatePhase, pickCard or saveProgress directly. The phone is
 * started and the game paused once, before any test. The tests then read the fields that each call
 * leaves behind.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, tried on the running game while it is paused. */
public class RulesTest {
    /**
     * Shared by every test, so fields one test leaves behind carry into the next, and each test
     * sets the fields it relies on.
     */
    static GameScreen game;

    @BeforeClass
    public static void startAndPause() throws Exception {
        Phone.start();
        game = Phone.play();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.state == 4);
    }

    /**
     * Sets the middle row, index 1 of each reel, and a phaseEndTime of 0 that has already passed,
     * so a single updatePhase leaves phase 4 at once and pays the middle row.
     */
    private static void stopOn(int left, int middle, int right) {
        game.bet = 10;
        game.reels[0][1] = (byte) left;
        game.reels[1][1] = (byte) middle;
        game.reels[2][1] = (byte) right;
        game.phase = 4;
        game.phaseEndTime = 0;
        game.updatePhase();
    }

    @Test
    public void middleRowPaysOneOrTwoZerosAndTriples() {
        // With a bet of 10, one zero pays 20 over 1000 ms, two zeros pay 50 over 1500 ms, and
        // three zeros pay 100 over 2000 ms.
        stopOn(0, 3, 4);
        assertEquals(20, game.win);
        assertEquals(1000, game.countDuration);
        assertEquals(6, game.phase);
        stopOn(3, 0, 0);
        assertEquals(50, game.win);
        assertEquals(1500, game.countDuration);
        stopOn(0, 0, 0);
        assertEquals(100, game.win);
        assertEquals(2000, game.countDuration);
    }

    @Test
    public void countingSplitsTheWinAndCreditsItWhenTimeRunsOut() {
        game.credits = 100;
        game.win = 50;
        game.countDuration = 1000;
        game.phase = 7;
        game.phaseEndTime = System.currentTimeMillis() + 250;
        game.updatePhase();
        // With 250 of 1000 ms left, about a quarter of the win of 50, 12.5, is still shown. The
        // range allows for clock drift, and the shown sum stays 150.
        assertTrue(game.displayedWin >= 10 && game.displayedWin <= 12);
        assertEquals(150, game.displayedWin + game.displayedCredits);
        assertEquals(100, game.credits);
        // Only once the deadline has passed are the credits raised to 150.
        game.phaseEndTime = System.currentTimeMillis() - 1;
        game.updatePhase();
        assertEquals(150, game.credits);
        assertEquals(12, game.phase);
    }

    @Test
    public void bonusCardsStepTheWinUpUntilTheLosingCard() {
        Phone.startBonus(game, 1, 4);
        game.pickCard(1);
        assertEquals(20, game.win);
        assertArrayEquals(new byte[] {1, 2, 2, 2, 2, 2, 2, 2, 2}, game.bonusCards);
        game.pickCard(1);
        assertEquals(2, game.bonusStep);
        game.pickCard(2);
        assertEquals(40, game.win);
        game.pickCard(5);
        assertEquals(10, game.phase);
        assertEquals(0, game.bonusCards[4]);
        assertEquals(40, game.win);
    }

    @Test
    public void bonusCollectsAtTheLastStepOrByCardZero() {
        Phone.startBonus(game, 2, 8);
        game.pickCard(0);
        assertEquals(6, game.phase);
        assertEquals(1000, game.countDuration);
        Phone.startBonus(game, 8, 8);
        game.pickCard(1);
        assertEquals(160, game.win);
        assertEquals(6, game.phase);
        assertEquals(4500, game.countDuration);
        assertEquals(0, game.bonusCards[8]);
    }

    @Test
    public void savingWithNoCreditsLeftSavesANewGame() {
        // With no credits left, a new game of bet 5 and 50 credits is saved. With 3 credits, a bet
        // of 5 is saved as 3.
        game.credits = 0;
        game.saveProgress();
        assertEquals(5, AppController.savedBet);
        assertEquals(50, AppController.savedCredits);
        game.credits = 3;
        game.bet = 5;
        game.saveProgress();
        assertEquals(3, AppController.savedBet);
        assertEquals(3, AppController.savedCredits);
    }
}
