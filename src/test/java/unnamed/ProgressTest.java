package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/** Job 11: level, bet and credits survive the program's end and a new start. */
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
        // the phone ends the program, then starts it again
        AppController before = AppController.sMain;
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
                && Phone.display().getCurrent() instanceof List);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor(() -> AppController.sMain != before && Phone.overlay() != null);
        GameScreen next = Phone.play();
        assertEquals(2, next.level);
        assertEquals(10, next.bet);
        assertEquals(300, next.credits);
    }
}
