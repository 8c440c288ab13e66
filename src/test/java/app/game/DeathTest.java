/*
 * Runs against a live level through the Phone harness. The tests run in name order, and b starts
 * from the state a leaves, including the lives count. hit() zeroes invulnerableTimer so that every
 * blow lands.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 受伤、失去生命后复活、最后一条命时的原地复活提示，拒绝后游戏失败
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.toLevel();
    }

    private static void hit(int damage) {
        Phone.set("BattleScene.player.invulnerableTimer", Integer.valueOf(0));
        Phone.call("BattleScene.player.takeHit", new Object[] {Integer.valueOf(damage)});
    }

    @Test
    public void a_hitsCostHpThenALifeAndTheHeroComesBack() {
        // A 30-point blow must cost some HP but less than 30. A 10000-point blow kills, and within
        // five seconds the player must be flying again, with one life gone and full HP.
        int hp = Phone.num("BattleScene.player.state", 0);
        hit(30);
        assertTrue("defence takes part of the blow", Phone.num("BattleScene.player.state", 0) > hp - 30);
        assertTrue(Phone.num("BattleScene.player.state", 0) < hp);
        hit(10000);
        assertEquals(6, Phone.num("BattleScene.player.phase"));
        Phone.waitUntil("BattleScene.player.phase", 1, 5000);
        assertEquals(2, Phone.num("BattleScene.player.lives"));
        assertEquals(hp, Phone.num("BattleScene.player.state", 0));
    }

    @Test
    public void b_lastLifeOffersTheReviveAndRefusingEndsTheGame() {
        // With no lives left, the revive offer must appear in scene 14. RSK declines it and leads
        // to scene 12, and OK then returns to screen state 3.
        Phone.set("BattleScene.player.lives", Integer.valueOf(0));
        hit(10000);
        Phone.waitUntil("BattleScene.sceneState", 14, 5000);
        assertEquals(5, Phone.num("Mid.gameCanvas.level.menuIndex"));
        assertNotNull(Phone.get("Mid.gameCanvas.level.smsOrder"));
        assertTrue(Phone.num("Mid.gameCanvas.level.purchaseCounts", 5) > 0);
        Phone.key(Phone.RSK);
        Phone.waitUntil("BattleScene.sceneState", 12, 5000);
        Phone.key(Phone.OK);
        Phone.waitUntil("GameCanvas.screenState", 3, 5000);
    }
}
