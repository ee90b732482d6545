/*
 * Uses one running game, in method-name order. test1 checks that each way of pausing leads to
 * state 4 and that LEFT_SOFT resumes state 3. test2 pages the pay table, then leaves for the menu
 * and saves the credits.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play pauses on the pay table, which pages, resumes, or saves and goes to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static GameScreen game;

    @BeforeClass
    public static void startPlay() throws Exception {
        Phone.start();
        game = Phone.play();
    }

    private static void pausedThenResumed() throws Exception {
        Phone.waitFor(() -> game.state == 4);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(3, game.state);
    }

    @Test
    public void test1SoftKeysDoubleTapHidingAndFrameGapsPause() throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        pausedThenResumed();
        Phone.key(Phone.RIGHT_SOFT);
        pausedThenResumed();
        Phone.doubleTap();
        pausedThenResumed();
        // Showing another displayable hides the canvas; proceed shows it again, and the game is
        // found paused.
        Display.getDisplay(AppController.sMain).setCurrent(new Form("call"));
        Thread.sleep(200);
        AppController.proceed();
        pausedThenResumed();
        // Holding the canvas's lock for 2.6 seconds opens a gap between frames, which the game
        // takes as a pause.
        synchronized (AppController.canvas) {
            Thread.sleep(2600);
        }
        pausedThenResumed();
    }

    @Test
    public void test2PayTablePagesThenRightSoftKeySavesAndOpensTheMenu() throws Exception {
        game.credits = 77;
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.DOWN);
        assertEquals(4, game.payTableOffset);
        Phone.key(Phone.UP);
        assertEquals(0, game.payTableOffset);
        // A tap at the play area's centre pages the table as DOWN does.
        Phone.tap(88, 100);
        assertEquals(4, game.payTableOffset);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.overlay() != null);
        assertEquals(77, AppController.savedCredits);
        // saveSettings writes level, bet and credits as three big-endian ints, so byte 11 is the
        // low byte of the credits, 77.
        assertEquals(77, AppController.readRecord("rms_game")[11]);
    }
}
