/*
 * Checks that the card history screen KMG300 lists the chip records in time order, each as date,
 * kind and signed amount on separate lines. KMG300 is opened from the KMGZ12 login reached by menu
 * tile 4, then its key 1.
 */
package waon.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardHistoryTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void cardHistoryListsTheChipRecords() {
        AppHarness.loginFromMenu(null, 4, "KMGZ12");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG300");
        String t = AppHarness.screenText();
        // Code 152 is shown as two rows (TRADE152 = 1,020,030): points from v1, payment from v0.
        assertTrue(t, t.contains("2026/09/12 09:05\n支払い\n-￥2,000\n2026/10/05 12:15\nチャージ\n+￥450\n"
                + "2026/11/20 18:30\nポイント\nP30\n2026/11/20 18:30\n支払い\n-￥300"));
    }
}
