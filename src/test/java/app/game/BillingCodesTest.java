/*
 * Each row gives five createPayInfo arguments, each differing from a valid set in one field,
 * followed by the exact message of the IllegalArgumentException that must be thrown.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * 计费代码的参数检查
 */
public class BillingCodesTest {

    @Test
    public void badRequestsAreRefusedWithTheirMessage() {
        String[][] cases = {
            {"40", "001", "00", "000", "2", "无效厂商、游戏ID！"},
            {"401", "0a1", "00", "000", "2", "无效厂商、游戏ID！"},
            {"401", "001", "0", "000", "2", "无效动作ID！"},
            {"401", "001", "00", "00x", "2", "无效机型ID！"},
            {"401", "001", "00", "000", "3", "无效计费金额！"},
            {"401", "001", "00", "000", "100", "无效计费金额！"},
        };
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            try {
                BillingCodes.createPayInfo(c[0], c[1], c[2], c[3], c[4]);
                // fail throws AssertionError, which the IllegalArgumentException catch does not
                // trap, so an accepted row fails the test.
                fail("accepted case " + i);
            } catch (IllegalArgumentException e) {
                assertEquals(c[5], e.getMessage());
            }
        }
    }
}
