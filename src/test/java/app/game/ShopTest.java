/*
 * Starts its own emulator session and goes to level 0, then tests the shop in name order. The
 * first test calls createPayInfo directly. Next, SmsSender is left unpaid and the purchase must
 * end in state 18. Last, the test marks sending as paid, presses OK through states 14 and 18 until
 * state 16, and checks that the item works.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 商店：价格说明来自计费配置，短信替身未付费时发送失败；测试自己付费后道具生效，再买则提示已拥有
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.toLevel();
    }

    @Test
    public void a_createPayInfoReadsTheBillingConfig() {
        // Whichever of the two numbers the config holds, text must be one of them, and soundPath
        // must begin with "desc".
        Object info = Phone.call("BillingCodes.createPayInfo", new Object[] {"401", "001", "00", "000", "2"});
        String number = (String) Phone.of(info, "text");
        assertTrue(number, number.equals("00000") || number.equals("11111"));
        assertTrue(((String) Phone.of(info, "soundPath")).startsWith("desc"));
    }

    @Test
    public void b_unpaidSendingFails() {
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 8, 5000);
        // 4 plus one DOWN makes 5, the shop entry, which OK opens as state 13. The next OK gives
        // state 14.
        Phone.set("BattleScene.pauseMenuIndex", Integer.valueOf(4));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.OK);
        Phone.waitUntil("BattleScene.sceneState", 13, 5000);
        Phone.key(Phone.OK);
        Phone.waitUntil("BattleScene.sceneState", 14, 5000);
        assertTrue(((String) Phone.get("Mid.gameCanvas.level.smsOrder.soundPath")).startsWith("desc"));
        assertTrue(Phone.num("Mid.gameCanvas.level.purchaseCounts", 0) > 0);
        Phone.key(Phone.OK);
        Phone.waitUntil("BattleScene.sceneState", 18, 5000);
    }

    @Test
    public void c_paidPurchaseTakesEffectThenIsOwned() {
        // Sets SmsSender's static flag through the game's loader, so every later send the game
        // makes answers paid.
        Phone.call("SmsSender.paidByTest", new Object[] {Boolean.TRUE});
        // Presses OK only in states 14 and 18, then waits up to 60 × 50 ms, which is 3 s, for that
        // state to change.
        for (int i = 0; i < 300 && Phone.num("BattleScene.sceneState") != 16; i++) {
            int scene = Phone.num("BattleScene.sceneState");
            if (scene == 14 || scene == 18) {
                Phone.key(Phone.OK);
                // 等这次发送结束，不重复发送
                for (int j = 0; j < 60 && Phone.num("BattleScene.sceneState") == scene; j++) {
                    Phone.sleep(50);
                }
            }
            Phone.sleep(50);
        }
        assertEquals(16, Phone.num("BattleScene.sceneState"));
        Phone.sleep(300);
        assertEquals("bullet power at its top", 4, Phone.num("BattleScene.player.animation"));
        Phone.key(Phone.OK);
        Phone.waitUntil("BattleScene.sceneState", 8, 5000);
        Phone.key(Phone.OK);
        Phone.waitUntil("BattleScene.sceneState", 13, 5000);
        Phone.key(Phone.OK);
        // The key path that gave state 14 in the previous test now gives state 17.
        Phone.waitUntil("BattleScene.sceneState", 17, 5000);
    }
}
