package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** In the hold round keys 1 to 3 hold reels, which keep their symbols on the next spin. */
public class HoldTest {
    @Test
    public void heldReelsKeepTheirSymbolsOnTheNextSpin() throws Exception {
        Phone.start();
        GameScreen game = Phone.play();
        // the hold round is offered by chance after a loss
        game.holdOffered = true;
        game.phase = 5;
        Phone.key('1');
        Phone.key('3');
        Phone.key('3');
        assertArrayEquals(new boolean[] {true, false, false}, game.held);
        byte[] kept = game.reels[0].clone();
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.phase == 2);
        assertArrayEquals(kept, game.reels[0]);
        // the round ends by releasing the holds
        Phone.waitFor(() -> !game.held[0]);
    }
}
