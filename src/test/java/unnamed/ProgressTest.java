/*
 * Buys level 2 with 500 credits, leaving 300, and raises the bet to 10 with UP. It then restarts
 * the program and checks that play comes back with all three values from the record store.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Level, bet and credits survive the program's end and a new start. */
public class ProgressTest {
    @Test
    public void levelBetAndCreditsSurviveARestart() throws Exception {
        Phone.start();
        GameScreen game = Phone.play();
        game.credits = 500;
        Phone.key('0');
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.state == 3);
        Thread.sleep(300);
        Phone.key(Phone.UP);
        Phone.restart();
        GameScreen next = Phone.play();
        assertEquals(2, next.level);
        assertEquals(10, next.bet);
        assertEquals(300, next.credits);
    }
}
