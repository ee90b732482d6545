package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** '0' buys the next level, through the level-up screen, its image and loading. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    static GameScreen game;

    @BeforeClass
    public static void startPlay() throws Exception {
        Phone.start();
        game = Phone.play();
    }

    private static void buyNextLevel() throws Exception {
        Phone.key('0');
        assertEquals(5, game.state);
        Phone.key(Phone.FIRE);
        assertEquals(6, game.state);
        assertNotNull(game.levelImage);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.state == 3);
        Thread.sleep(300);
        // play goes on at once, not paused
        assertEquals(3, game.state);
    }

    @Test
    public void test1ZeroBuysTheNextLevelWithItsBackground() throws Exception {
        Thread.sleep(300);
        // level 1's white background, in its grey, shows beside the panel
        assertEquals(0xfdfdfd, StartTest.pixel(34, 58));
        game.credits = 500;
        buyNextLevel();
        assertEquals(2, AppController.currentLevel);
        assertEquals(300, game.credits);
        assertEquals(400, game.levelPrice);
        assertEquals(0x535353, StartTest.pixel(34, 58));
    }

    @Test
    public void test2LevelsPastThePriceTableCostItsLastPrice() throws Exception {
        game.level = 19;
        game.credits = 50000;
        buyNextLevel();
        assertEquals(20000, game.levelPrice);
    }
}
