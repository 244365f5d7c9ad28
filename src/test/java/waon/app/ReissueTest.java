/*
 * Tests the card menu KMG700, reached by key 5 of KMGZ05. Adding the old card's 1,500 to the
 * chip's 1,600 shows \3,100 on the menu. The reissue form KMG710 refuses a 14-digit old card
 * number with KMMZ2F. It accepts 16 digits and goes on to KMG711 and DialogKMG712.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReissueTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    /** Logs in from menu tile 2 and opens the card menu KMG700 (KMGZ05 button 5). */
    private static void openCardMenu() {
        AppHarness.loginFromMenu(null, 2, "KMGZ05");
        AppHarness.clickKey(5);
        AppHarness.waitScreen("KMG700");
    }

    @Test
    public void oldCardBalanceIsAddedToChip() {
        openCardMenu();
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMG720");
        assertTrue(AppHarness.screenText().contains("1,500"));
        AppHarness.clickKey(1);
        AppHarness.waitScreen("DialogKMG721");
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        assertEquals("\\3,100", AppHarness.menuFigures()[0]);
    }

    @Test
    public void applicationChecksOldCardNumberLength() {
        openCardMenu();
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG710");
        AppHarness.typeKey(2, "98765432109876");
        AppHarness.typeKey(5, "ヤマダ");
        AppHarness.typeKey(6, "タロウ");
        AppHarness.typeKey(7, "19800101");
        AppHarness.clickKey(1);
        assertTrue(AppHarness.waitScreen("Dialog").screen.endsWith("(KMMZ2F)"));
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG710");
        // Only the card number at key 2 is retyped after the dialog. The name and birthday typed
        // before must still be there for KMG711 to open.
        AppHarness.typeKey(2, "9876543210987654");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG711");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("DialogKMG712");
    }
}
