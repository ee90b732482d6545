package unnamed;

import java.lang.reflect.Field;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Starts the real AppController in MicroEmulator without a window and presses its keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.AppController"});
        waitFor(() -> overlay() != null);
    }

    /** The phone ends the program, then starts it again with what it stored, as a new VM would. */
    static void restart() throws Exception {
        AppController before = AppController.sMain;
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (ConcurrentModificationException e) {
            // the loop's end calls notifyDestroyed on its own thread at the same time, and
            // MicroEmulator's list of contexts may change under this call; the program ends all the same
        }
        waitFor(() -> {
            MIDletAccess launcher = MIDletBridge.getMIDletAccess();
            return launcher != null && launcher.midlet instanceof Launcher && launcher.getDisplayAccess() != null
                    && launcher.getDisplayAccess().getCurrent() instanceof List;
        });
        ImageEntry.head = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> AppController.sMain != before && overlay() != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** A tap at a point of the 176x208 play area. */
    static void tap(int x, int y) throws Exception {
        GameCanvas canvas = AppController.canvas;
        display().pointerPressed(x + canvas.offsetX, y + canvas.offsetY);
        Thread.sleep(50);
        display().pointerReleased(x + canvas.offsetX, y + canvas.offsetY);
        // taps are read by the next frame, and paused screens draw one every 200 ms
        Thread.sleep(250);
    }

    /** Pauses play by a double tap at play-area point (5, 5), away from the touch buttons. */
    static void doubleTap() throws Exception {
        for (int tap = 0; tap < 2; tap++) {
            display().pointerPressed(5 + AppController.canvas.offsetX, 5 + AppController.canvas.offsetY);
            display().pointerReleased(5 + AppController.canvas.offsetX, 5 + AppController.canvas.offsetY);
        }
        // the pay table's labels are drawn
        waitFor(() -> AppController.canvas.backAreaW > 0);
    }

    static GameScreen game() throws Exception {
        return (GameScreen) screen("gameScreen");
    }

    static Overlay overlay() throws Exception {
        return (Overlay) screen("overlay");
    }

    private static Object screen(String name) throws Exception {
        if (AppController.canvas == null) {
            return null;
        }
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(AppController.canvas);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A bonus round at the given step with bet 10, as updatePhase starts one after a loss by chance. */
    static void startBonus(GameScreen game, int step, int loseIndex) {
        game.bet = 10;
        game.win = 10;
        game.bonusStep = step;
        game.bonusLoseIndex = loseIndex;
        for (int card = 0; card < 9; card++) {
            game.bonusCards[card] = (byte) step;
        }
        game.bonusActive = true;
        game.phase = 9;
    }

    /** From the menu through the title into play, by FIRE on each. */
    static GameScreen play() throws Exception {
        key(FIRE);
        waitFor(() -> game() != null && game().state == 0);
        key(FIRE);
        waitFor(() -> game().state == 3);
        return game();
    }
}
