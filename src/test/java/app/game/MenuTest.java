/*
 * One MIDlet goes through start-up, the main menu, help and about, and exit. The tests run in name
 * order, each starting on the screen the previous one left.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 开机、主菜单、帮助与关于、退出（一个 MIDlet 依次走过）
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_musicQuestionLeadsToTheMenu() {
        // The text at index 11 must be non-empty. LSK answers the music question and turns music
        // on.
        assertTrue(((String[]) Phone.get("GameCanvas.texts"))[11].length() > 0);
        Phone.key(Phone.LSK);
        Phone.waitUntil("GameCanvas.screenState", 3, 5000);
        assertEquals(1, Phone.num("Mid.musicOn"));
        assertEquals("without a save the menu starts at New game", 1, Phone.num("Mid.gameCanvas.menuTarget"));
    }

    @Test
    public void b_menuCyclesAndTheCheatCodeToggles() {
        // UP from item 1 wraps to the last item, 5. The '8' key then lands on 1, not 0.
        Phone.key(Phone.UP);
        assertEquals("up from the first item wraps to Exit", 5, Phone.num("Mid.gameCanvas.menuTarget"));
        Phone.key('8');
        assertEquals(1, Phone.num("Mid.gameCanvas.menuTarget"));
        // The same code typed twice turns cheatOn on and then off.
        Phone.keys("*#*#000");
        assertEquals(1, Phone.num("Mid.gameCanvas.cheatOn"));
        Phone.keys("*#*#000");
        assertEquals(0, Phone.num("Mid.gameCanvas.cheatOn"));
    }

    @Test
    public void c_helpScrollsAndAboutOpens() {
        // Two DOWNs from item 1 open help in screen state 9. Each DOWN lowers textScroll by one
        // and UP raises it again.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 9, 5000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(-2, Phone.num("Mid.gameCanvas.textScroll"));
        Phone.key(Phone.UP);
        assertEquals(-1, Phone.num("Mid.gameCanvas.textScroll"));
        Phone.key(Phone.RSK);
        Phone.waitUntil("GameCanvas.screenState", 3, 5000);
        // One DOWN from the item left by help opens about in screen state 8, and RSK closes it.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 8, 5000);
        Phone.key(Phone.RSK);
        Phone.waitUntil("GameCanvas.screenState", 3, 5000);
    }

    @Test
    public void d_exitAsksThenEnds() {
        // Exit asks first in screen state 12. RSK cancels, and LSK on the second try confirms. The
        // test then polls for up to 100 × 50 ms until Mid.gameCanvas is null.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 12, 5000);
        Phone.key(Phone.RSK);
        Phone.waitUntil("GameCanvas.screenState", 3, 5000);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 12, 5000);
        Phone.key(Phone.LSK);
        for (int i = 0; i < 100 && Phone.get("Mid.gameCanvas") != null; i++) {
            Phone.sleep(50);
        }
        assertEquals("the MIDlet was destroyed", null, Phone.get("Mid.gameCanvas"));
    }
}
