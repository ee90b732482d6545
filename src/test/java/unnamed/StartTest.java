package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** The start screen, then the menu's right soft key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    static int pixel(int x, int y) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void test1StartDrawsTheCornersAndTheMenu() throws Exception {
        Thread.sleep(500);
        assertSame(AppController.canvas, Phone.display().getCurrent());
        // the four 120x160 corners of the 240x320 screen, in their placeholder colours
        assertEquals(0x005a00, pixel(5, 100));
        assertEquals(0x000078, pixel(235, 100));
        assertEquals(0x780000, pixel(5, 315));
        assertEquals(0x5a5a00, pixel(235, 315));
        // the menu fills the play area in black and writes its line in white at the middle
        assertEquals(0, pixel(40, 70));
        boolean text = false;
        for (int x = 32; x < 208; x++) {
            text |= pixel(x, 56 + 104) == 0xffffff;
        }
        assertTrue(text);
    }

    @Test
    public void test2RightSoftKeyOnTheMenuEndsTheProgram() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != AppController.sMain);
        assertNotSame(AppController.canvas, Phone.display().getCurrent());
    }
}
