/*
 * Serves stubs/promo from a local Python HTTP server on port 8765 and checks one program in
 * method-name order. The config values and both images reach record stores. A later start shows a
 * promo image, whose target the right soft key and its label open. A REMOVE line drops one image.
 * A restart without the server reloads from storage, and the images download again once the server
 * returns.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The promo config and images, the promo screen, and what survives without the server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest {
    static Process server;
    static final Vector<String> messages = new Vector<String>();

    /**
     * Polls until a socket connects, so the phone starts only once the server accepts connections.
     */
    static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1",
                "--directory", "stubs/promo").redirectErrorStream(true)
                .redirectOutput(new File("target/promo-server.log")).start();
        Phone.waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        startServer();
        // Every MicroEmulator message text is kept, because a promo target being opened is seen
        // only as its URL in these messages.
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        Phone.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void test1ConfigIsAppliedAndBothImagesAreStored() throws Exception {
        Phone.waitFor(() -> AppController.readRecord("rms_mg_2") != null);
        assertNotNull(AppController.readRecord("rms_mg_1"));
        ConfigLoader promo = AppController.promo;
        assertEquals(2, promo.ticksLeft);
        assertEquals(3, promo.period);
        assertEquals(2, promo.freeLimit);
        assertEquals("0", promo.paidStatus);
    }

    @Test
    public void test2SecondStartShowsAPromoImageWhoseTargetTheRightSoftKeyAndLabelOpen() throws Exception {
        // The first game is left through the pay table, so the next FIRE on the menu makes a
        // second game, which opens on the promo screen in state 1.
        GameScreen first = Phone.play();
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.overlay() != null);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.game() != null && Phone.game() != first);
        GameScreen game = Phone.game();
        assertEquals(1, game.state);
        Thread.sleep(300);
        int shown = StartTest.pixel(34, 60);
        // Either promo image may be chosen, so the pixel may show either colour.
        assertTrue(shown == 0xff7800 || shown == 0x0078ff);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> messages.toString().contains(game.promoTarget));
        assertTrue(game.promoTarget.startsWith("http://127.0.0.1:8765/promo"));
        // a tap on the right label does the same, and one on the left label goes on to the title
        messages.clear();
        Phone.waitFor(() -> AppController.canvas.backAreaW > 0);
        // A y of 207 less half a line height hits the label row at the foot of the 208-high play
        // area. An x of 174 falls in the right label's area and an x of 5 in the left label's.
        Phone.tap(174, 207 - Overlay.lineHeight / 2);
        Phone.waitFor(() -> messages.toString().contains(game.promoTarget));
        Phone.tap(5, 207 - Overlay.lineHeight / 2);
        assertEquals(0, game.state);
        // the labels' areas are gone, so a tap there on the title starts play
        Phone.tap(5, 207 - Overlay.lineHeight / 2);
        Phone.waitFor(() -> game.state == 3);
    }

    @Test
    public void test3RemoveLineDropsAnImage() throws Exception {
        // handleDownload is called directly with a config naming promo1.png as REMOVE.
        AppController.promo.handleDownload("promo.ini", "promo1.png=REMOVE\n".getBytes());
        assertNull(AppController.readRecord("rms_mg_1"));
        assertFalse(ImageEntry.head.loaded);
        assertTrue(ImageEntry.head.next.loaded);
    }

    @Test
    public void test4RestartWithoutTheServerReloadsFromTheRecordStoresAndRetriesLater() throws Exception {
        server.destroy();
        server.waitFor();
        Phone.restart();
        assertEquals(3, AppController.promo.period);
        // After the restart the config comes from storage: the period is still 3, and the first
        // entry still holds REMOVE.
        assertEquals("REMOVE", ImageEntry.head.value);
        assertFalse(ImageEntry.head.loaded);
        assertTrue(ImageEntry.head.next.loaded);
        // the download failed; once the server is back, the retry brings promo1 back
        Thread.sleep(1000);
        startServer();
        Phone.waitFor(() -> AppController.readRecord("rms_mg_1") != null);
    }
}
