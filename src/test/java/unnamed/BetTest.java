package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** UP and DOWN step the bet by 5 within 5 and the smaller of the credits and 50. */
public class BetTest {
    @Test
    public void upAndDownStepTheBetAndUpWrapsPastTheLimit() throws Exception {
        Phone.start();
        GameScreen game = Phone.play();
        Phone.key(Phone.UP);
        assertEquals(10, game.bet);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(5, game.bet);
        game.bet = 50;
        Phone.key(Phone.UP);
        assertEquals(5, game.bet);
        game.credits = 12;
        game.bet = 10;
        Phone.key(Phone.UP);
        assertEquals(5, game.bet);
    }
}
