/*
 * Checks the banner ad on the running program, in method-name order. test1 uses the canvas's own
 * banner once it loads: its pixels, a tap on it, and its swap once retryAt passes. test2 drives
 * new banners by hand through pollAd to time the backoff that follows failed or empty answers.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The banner ad in the border, its click, its replacement and its backoff. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BannerAdTest {
    /**
     * Reads a private BannerAd field by reflection, because adImage and retryAt are checked
     * directly.
     */
    static Object field(BannerAd ad, String name) throws Exception {
        Field field = BannerAd.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(ad);
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void test1BannerIsDrawnInTheBorderTakesTapsAndIsReplacedWhenItExpires() throws Exception {
        BannerAd banner = AppController.canvas.bannerAd;
        Phone.waitFor(() -> banner.isAdLoaded());
        Thread.sleep(300);
        // the stand-in's blank ad covers the corners' colour in the top border strip
        assertEquals(0xffffff, StartTest.pixel(100, 30));
        assertEquals(0x005a00, StartTest.pixel(100, 52));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Console output is captured because the ad's click shows here only as printed "ad action"
        // text; the finally restores System.out even if the wait times out.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.display().pointerPressed(100, 30);
            Phone.display().pointerReleased(100, 30);
            Phone.waitFor(() -> printed.toString().contains("ad action"));
        } finally {
            System.setOut(out);
        }

        Object shown = field(banner, "adImage");
        long expires = (Long) field(banner, "retryAt");
        // After a load, retryAt holds the ad's expiry, over 55 seconds ahead. Setting it to 0
        // makes the next poll fetch a new ad, seen as a different adImage object.
        assertTrue(expires > System.currentTimeMillis() + 55000);
        Field retryAt = BannerAd.class.getDeclaredField("retryAt");
        retryAt.setAccessible(true);
        retryAt.set(banner, 0L);
        Phone.waitFor(() -> field(banner, "adImage") != shown);
    }

    @Test
    public void test2FailedOrEmptyAnswersWaitSixSecondsThenTwelve() throws Exception {
        BannerAd once = new BannerAd();
        BannerAd twice = new BannerAd();
        once.initAd(0, 0, AppController.sMain);
        twice.initAd(0, 0, AppController.sMain);
        long start = System.currentTimeMillis();
        // once fails one time and twice fails two times. The loop requires once to load between
        // about 5.8 and 7 seconds, and twice after about 11.8 seconds but before 13. So the second
        // failure doubles the wait from six seconds to twelve.
        once.vservAdFailed(null);
        twice.vservAdFailed(null);
        twice.vservAdFailed(null);
        // an answer in flight that brings no image backs off and asks again, as a failure does
        BannerAd empty = new BannerAd();
        empty.initAd(0, 0, AppController.sMain);
        Field state = BannerAd.class.getDeclaredField("requestState");
        state.setAccessible(true);
        // requestState 2 marks an answer as awaited, so the imageless ad passed to vservAdReceived
        // is handled as an answer.
        state.set(empty, (short) 2);
        empty.vservAdReceived(new vInAppAdEngine.VservAd(empty));
        while (!twice.isAdLoaded()) {
            long waited = System.currentTimeMillis() - start;
            assertTrue(waited < 13000);
            assertTrue(waited > 5800 || !once.isAdLoaded());
            assertTrue(waited < 7000 || once.isAdLoaded());
            // Each banner is polled every 20 ms, so a retry starts soon after its backoff runs
            // out.
            once.pollAd();
            twice.pollAd();
            empty.pollAd();
            Thread.sleep(20);
        }
        assertTrue(System.currentTimeMillis() - start > 11800);
        assertTrue(empty.isAdLoaded());
    }
}
