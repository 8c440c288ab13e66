/*
 * Plays one emulated session through JUnit tests that run in name order and share the game's
 * state. Test a starts from the music prompt that start() leaves open, and each later test begins
 * where the one before it left the game, ending at the main menu. Every step presses keys or taps
 * through Phone, waits for a state number and then checks fields. Some steps set fields directly
 * instead of playing, such as MP, the score, a menu index or the selected items. Because the
 * session is shared, one failure can make later tests fail as well.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * 新游戏进入第 0 关：飞行、射击、近战、魔法、暂停菜单、属性、物品栏、音乐、隐藏与恢复
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_newGameWithMusicStartsLevelZero() {
        // LSK at the music prompt, and the menu must then play track 0.
        Phone.key(Phone.LSK);
        Phone.waitUntil("GameCanvas.screenState", 3, 5000);
        assertEquals("menu music", 0, Phone.num("Mid.gameCanvas.soundManager.currentTrack"));
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 13, 5000);
        Phone.key(Phone.RSK);
        Phone.waitUntil("GameCanvas.phase", 2, 20000);
        Phone.waitUntil("BattleScene.sceneState", 0, 20000);
        assertEquals(0, Phone.num("GameCanvas.saveLevel"));
        assertEquals("level music", 1, Phone.num("Mid.gameCanvas.soundManager.currentTrack"));
    }

    @Test
    public void b_heroFliesFiresStrikesAndCasts() {
        // Takes the on-screen x, element 17 of the player's state minus viewX. After RIGHT is held
        // for 1 s, this must have grown by more than 20.
        int x = Phone.num("BattleScene.player.state", 17) - Phone.num("ScrollingTileMap.viewX");
        Phone.hold(Phone.RIGHT, 1000);
        assertTrue("flies right", Phone.num("BattleScene.player.state", 17) - Phone.num("ScrollingTileMap.viewX") > x + 20);
        int y = Phone.num("BattleScene.player.state", 18);
        // Taps (172, 56) and holds it for 600 ms. Element 18 of the state must then have dropped
        // by more than 20.
        Phone.call("Mid.gameCanvas.pointerPressed", new Object[] {Integer.valueOf(72 + 100), Integer.valueOf(16 + 40)});
        Phone.sleep(600);
        Phone.call("Mid.gameCanvas.pointerReleased", new Object[] {Integer.valueOf(72 + 100), Integer.valueOf(16 + 40)});
        assertTrue("flies up to the touched point", Phone.num("BattleScene.player.state", 18) < y - 20);
        // No input is sent here. The loop waits up to 300 × 50 ms, which is 15 s, for lastScore to
        // become nonzero.
        for (int i = 0; i < 300 && Phone.num("GameCanvas.lastScore") == 0; i++) {
            Phone.sleep(50);
        }
        assertTrue("the spirit's shots kill an enemy", Phone.num("GameCanvas.lastScore") > 0);
        // Uses call rather than key so that phase 9 can be seen while OK is still held, and phase
        // 1 after it is released.
        Phone.call("Mid.gameCanvas.keyPressed", new Object[] {Integer.valueOf(Phone.OK)});
        Phone.waitUntil("BattleScene.player.phase", 9, 2000);
        Phone.call("Mid.gameCanvas.keyReleased", new Object[] {Integer.valueOf(Phone.OK)});
        Phone.waitUntil("BattleScene.player.phase", 1, 2000);
        // The loop stops once MP changes or a kind-4 actor appears, or after 2 s. The asserts then
        // expect exactly one such actor and MP at 20, which means the spell cost 20 out of the 40
        // set here.
        Phone.set("BattleScene.player.mp", Integer.valueOf(40));
        Phone.call("Mid.gameCanvas.keyPressed", new Object[] {Integer.valueOf('#')});
        for (int i = 0; i < 40 && Phone.num("BattleScene.player.mp") == 40 && Phone.countKind(4) == 0; i++) {
            Phone.sleep(50);
        }
        assertEquals("the phoenix flies", 1, Phone.countKind(4));
        assertEquals("magic costs MP", 20, Phone.num("BattleScene.player.mp"));
        Phone.call("Mid.gameCanvas.keyReleased", new Object[] {Integer.valueOf('#')});
    }

    @Test
    public void c_pauseMenuMusicAndHelpComeBack() {
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 8, 5000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        // Screen 2 is the music prompt again. Answering it with RSK must give screen 5 with
        // musicOn off, while the battle scene stays at state 8 underneath.
        Phone.waitUntil("GameCanvas.screenState", 2, 5000);
        Phone.key(Phone.RSK);
        Phone.waitUntil("GameCanvas.screenState", 5, 5000);
        assertEquals("music off", 0, Phone.num("Mid.musicOn"));
        assertEquals(8, Phone.num("BattleScene.sceneState"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 9, 5000);
        Phone.key(Phone.RSK);
        Phone.waitUntil("GameCanvas.screenState", 5, 5000);
        assertEquals(8, Phone.num("BattleScene.sceneState"));
        assertNotNull("the pause menu's frame is back", Phone.get("GameCanvas.imgBarFrame"));
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 0, 5000);
    }

    @Test
    public void d_attributePointsAndEquippingChangeTheStats() {
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 8, 5000);
        // Forces the index to 0 so that DOWN and OK always choose entry 1, whatever earlier tests
        // left behind.
        Phone.set("BattleScene.pauseMenuIndex", Integer.valueOf(0));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        Phone.waitUntil("BattleScene.sceneState", 2, 5000);
        // The score is set directly, and the 300 ms sleep gives the game time to see the change
        // before OK is pressed.
        Phone.set("GameCanvas.lastScore", Integer.valueOf(700));
        Phone.sleep(300);
        int hp = ((Integer) Phone.call("BattleScene.player.getHp", new Object[0])).intValue();
        Phone.key(Phone.OK);
        assertEquals("a point spent on HP", hp + 10, ((Integer) Phone.call("BattleScene.player.getHp", new Object[0])).intValue());
        Phone.key(Phone.RIGHT);
        Phone.waitUntil("BattleScene.sceneState", 9, 5000);
        ((Vector) Phone.get("BattleScene.selectedItems")).addElement(Integer.valueOf(5));
        Phone.sleep(300);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        assertEquals("the umbrella's magic", 1, Phone.num("BattleScene.comboType"));
        // Works out to hp + 50; for example, 100 before gives 150.
        assertEquals(hp + 10 - 10 + 50, ((Integer) Phone.call("BattleScene.player.getHp", new Object[0])).intValue());
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 8, 5000);
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 0, 5000);
        // '*' opens state 9 straight from play, without going through the pause menu.
        Phone.key('*');
        Phone.waitUntil("BattleScene.sceneState", 9, 5000);
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 0, 5000);
    }

    @Test
    public void e_hidingPausesAndShowingResumes() throws Exception {
        // 与 MicroEmulator 窗口最小化、恢复时相同：经宿主调用 pauseApp、startApp
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Calls pauseApp and startApp through the emulator's access object. After the resume,
        // isPaused is cleared, but the scene moves to state 8 rather than back to 0.
        host.pauseApp();
        assertEquals(1, Phone.num("Mid.gameCanvas.level.isPaused"));
        host.startApp();
        Phone.sleep(500);
        assertEquals(0, Phone.num("Mid.gameCanvas.level.isPaused"));
        Phone.waitUntil("BattleScene.sceneState", 8, 5000);
        Phone.set("BattleScene.pauseMenuIndex", Integer.valueOf(0));
        Phone.key(Phone.DOWN);
        assertEquals("the pause menu answers keys", 1, Phone.num("BattleScene.pauseMenuIndex"));
    }

    @Test
    public void f_mainMenuItemEndsPlay() {
        // 3 plus one DOWN makes 4, and OK there must give screen 3, with inGame false and the
        // static player field null.
        Phone.set("BattleScene.pauseMenuIndex", Integer.valueOf(3));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 3, 5000);
        assertEquals(0, Phone.num("GameCanvas.inGame"));
        assertEquals(null, Phone.get("BattleScene.player"));
    }
}
