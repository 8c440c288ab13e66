/*
 * Builds levels as bytes, encrypts them in 8-byte blocks with the game's own block cipher, and
 * stores them in the record store before play begins. The tests run in name order, and each one
 * relies on the screen, level and save left by the one before.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 关卡从加密的记录存储载入：击杀与掉落、陷阱、终点进入下一关并存档、Boss 对话与血条、结局、继续游戏、序章与地图
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    // 一个角色：类型, x, y, 碰撞框 x1, y1, x2, y2, 数值...
    private static void body(DataOutputStream out, int[] b) throws IOException {
        // Layout: byte 0, the type as a short, two zero bytes, a byte giving the count of values
        // after index 7, x, y, the collision box written twice, then the values. The trap body
        // {4,30,120,-8,-16,8,0,10} has one value.
        out.writeByte(0);
        out.writeShort(b[0]);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(b.length - 7);
        out.writeShort(b[1]);
        out.writeShort(b[2]);
        for (int r = 0; r < 2; r++) {
            for (int i = 3; i < 7; i++) {
                out.writeShort(b[i]);
            }
        }
        for (int i = 7; i < b.length; i++) {
            out.writeShort(b[i]);
        }
    }

    // 按 LevelLoader 的格式写关卡（地图 level<map>.map），用游戏自己的 XTEA 加密后存为记录 LEVEL_n.scene
    private static void store(int n, int map, int[][] bodies) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: int 0, map number, name, two fixed bytes, then the body count.
        out.writeInt(0);
        out.writeByte(map);
        out.writeUTF("test");
        out.writeByte(48);
        out.writeByte(13);
        out.writeShort(bodies.length);
        for (int i = 0; i < bodies.length; i++) {
            body(out, bodies[i]);
        }
        // The cipher works on whole 8-byte blocks, so a 45-byte level gets three zero bytes to
        // reach 48.
        while (bytes.size() % 8 != 0) {
            out.writeByte(0);
        }
        byte[] plain = bytes.toByteArray();
        byte[] data = new byte[plain.length];
        for (int i = 0; i < plain.length; i += 8) {
            // Each block is encrypted from its offset in the plain bytes and copied to the same
            // offset in data.
            byte[] block = (byte[]) Phone.call("Mid.teaBlock", new Object[] {plain, Integer.valueOf(i), Boolean.FALSE});
            System.arraycopy(block, 0, data, i, 8);
        }
        RecordStore rs = RecordStore.openRecordStore("LEVEL_" + n + ".scene", true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    // 一个只会待在原地的 Boss：mode 由类型决定，生命 hp
    private static int[] boss(int type, int x, int hp) {
        // Body with a 48-pixel-tall box at y 120, followed by 31 values.
        return new int[] {type, x, 120, -24, -48, 24, 0,
            hp, 0, -1, 0, 5, 0, 0, 10, 3, 6, 9, 0, 50, -1, 1, 1, -1, 1, 1, -1, 1, 1, -1, 1, 1, 0, 0, 0, 0, 0, 100};
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Level 0 holds four bodies. Level 1 uses map 9 and holds a single boss.
        store(0, 0, new int[][] {
            {1, 130, 120, -12, -24, 12, 0, 10, 5, 0, 0, 1, 0, 0, 30, 20, 40, 0, 0, 30, 1, 0, 10},
            {1, 600, 120, -12, -24, 12, 0, 10, 5, 0, 0, 1, 0, 0, 30, 20, 40, 0, 0, 30, 1, 0, 10},
            {4, 30, 120, -8, -16, 8, 0, 10},
            {23, 200, 120, -8, -64, 8, 0}});
        // 第 1 关的地图只有一层（测试资源 level9.map）
        store(1, 9, new int[][] {boss(13, 130, 120)});
        // Level 5 is the one the prologue test expects to start.
        store(5, 0, new int[][] {boss(12, 130, 30)});
        Phone.set("LevelLoader.fromMidlet", Boolean.TRUE);
        Phone.toLevel();
    }

    @Test
    public void a_enemyDiesUnderFireAndDrops() {
        // actorCount counts one actor beyond the four stored bodies.
        assertEquals("the level came from the record store", 4, Phone.num("BattleScene.actorCount") - 1);
        // The test waits up to 200 × 50 ms for the first score.
        for (int i = 0; i < 200 && Phone.num("GameCanvas.lastScore") == 0; i++) {
            Phone.sleep(50);
        }
        assertEquals(10, Phone.num("GameCanvas.lastScore"));
        Object[] actors = (Object[]) Phone.get("BattleScene.actors");
        // The kind-1 enemy at x 600 must still be inactive after the nearer one died.
        for (int i = 0; i < Phone.num("BattleScene.actorCount"); i++) {
            if (((Integer) Phone.of(actors[i], "kind")).intValue() == 1) {
                assertEquals("the enemy out of view still sleeps", Boolean.FALSE, Phone.of(actors[i], "active"));
            }
        }
        assertTrue("pickups dropped", Phone.countKind(6) > 0);
        assertTrue("the trap hurt", Phone.num("BattleScene.player.state", 0)
                < ((Integer) Phone.call("BattleScene.player.getHp", new Object[0])).intValue());
    }

    @Test
    public void b_theTriggerLoadsTheNextLevelAndSaves() throws Exception {
        // RIGHT is held for up to 40 × 200 ms until the level number changes. Byte 3 of the first
        // levelSave record must then hold 1.
        for (int i = 0; i < 40 && Phone.num("LevelLoader.levelNumber") == 0; i++) {
            Phone.hold(Phone.RIGHT, 200);
        }
        assertEquals(1, Phone.num("LevelLoader.levelNumber"));
        assertEquals(1, Phone.num("GameCanvas.saveLevel"));
        RecordStore rs = RecordStore.openRecordStore("levelSave", false);
        assertEquals(1, rs.getRecord(1)[3]);
        rs.closeRecordStore();
    }

    @Test
    public void c_bossTalksFightsWithItsBarAndEndsTheGame() {
        Phone.waitUntil("BattleScene.sceneState", 10, 10000);
        Object boss = ((Object[]) Phone.get("BattleScene.actors"))[Phone.indexOfKind(12)];
        Phone.key(Phone.LSK);
        boolean bar = false;
        // Each round samples showHealth, so a bar shown at any moment counts. OK is pressed
        // whenever scene 10 is showing, until the ending (scene 11) appears.
        for (int i = 0; i < 400 && Phone.num("BattleScene.sceneState") != 11; i++) {
            bar |= Boolean.TRUE.equals(Phone.of(boss, "showHealth"));
            if (Phone.num("BattleScene.sceneState") == 10) {
                Phone.key(Phone.OK);
            }
            Phone.sleep(50);
        }
        assertTrue("the health bar", bar);
        assertEquals("the ending", 11, Phone.num("BattleScene.sceneState"));
        // 翻页的确定键若还按着，结局会直接回到主菜单
        if (Phone.num("GameCanvas.screenState") == 5) {
            Phone.key(Phone.OK);
        }
        Phone.waitUntil("GameCanvas.screenState", 3, 10000);
    }

    @Test
    public void d_continueStartsTheSavedLevel() {
        // The save left by test b puts Continue first.
        assertEquals("Continue is the first item", 0, Phone.num("Mid.gameCanvas.menuTarget"));
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.phase", 2, 20000);
        Phone.waitUntil("BattleScene.sceneState", 10, 20000);
        assertEquals(1, Phone.num("LevelLoader.levelNumber"));
        Phone.key(Phone.LSK);
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 8, 5000);
        // The pause menu index is set directly instead of being reached with keys, and OK on it
        // returns to screen state 3.
        Phone.set("BattleScene.pauseMenuIndex", Integer.valueOf(4));
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 3, 5000);
    }

    @Test
    public void e_prologueEndsOnTheMap() {
        // DOWN then OK pass through screen states 6 and 13 into level 5, with saveLevel 4.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 6, 5000);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 13, 5000);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.phase", 2, 20000);
        assertEquals(5, Phone.num("LevelLoader.levelNumber"));
        assertEquals(4, Phone.num("GameCanvas.saveLevel"));
        // The test waits up to 600 × 50 ms for screen state 4, pressing OK through any scene-10
        // dialogue on the way.
        for (int i = 0; i < 600 && Phone.num("GameCanvas.screenState") != 4; i++) {
            if (Phone.num("BattleScene.sceneState") == 10) {
                Phone.key(Phone.OK);
            }
            Phone.sleep(50);
        }
        assertEquals("the level map", 4, Phone.num("GameCanvas.screenState"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.num("GameCanvas.selectionIndex"));
        // With fromMidlet cleared, the first map entry starts level 0.
        Phone.set("LevelLoader.fromMidlet", Boolean.FALSE);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.phase", 2, 20000);
        Phone.waitUntil("BattleScene.sceneState", 0, 20000);
        assertEquals(0, Phone.num("LevelLoader.levelNumber"));
    }

    @Test
    public void f_wideSpriteEntriesKeepTheirSize() {
        // 测试资源 wide.dam：一块宽 200 像素的 8 字节拼块
        Object sheet = Phone.call("ResourceCache.loadSprite", new Object[] {"wide"});
        assertEquals(200, ((short[]) Phone.of(sheet, "rowWidths"))[0]);
    }
}
