/*
 * Checks the e-money download from main menu tile 1 after logging in with pass1234. KMGA00 offers
 * 3,000WAON, and downloading one unit of 1,000 raises the menu balance from \1,600 to \2,600.
 * Reopening KMGA00 then offers 3,000 - 1,000 = 2,000WAON.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issues 21, 24: main menu tile 1 leads through the KMGZ04 login to AuthStep's KMGA00, which downloads e-money (32120). */
@RunWith(RobolectricTestRunner.class)
public class AuthStepTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void tileOneDownloadsPartOfTheValueOntoTheChip() {
        AppHarness.startCenter(null);
        AppHarness.openLogin(1, "KMGZ04");
        AppHarness.logIn("pass1234");
        AppHarness.waitScreen("KMGA00");
        assertTrue(AppHarness.screenText(), AppHarness.screenText().contains("3,000WAON"));
        AppHarness.typeKey(2, "1");                 // 1 x DL_ENABLE_VALUE_UNIT (1,000)
        AppHarness.clickKey(1);
        AppHarness.waitScreen("DialogKMGA02");
        // Key 0 of the DialogKMGA02 completion dialog returns to the main menu, which the next
        // wait expects.
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        assertEquals("\\2,600", AppHarness.menuFigures()[0]);
        AppHarness.tapTile(1);
        AppHarness.waitScreen("KMGA00");
        assertTrue(AppHarness.screenText(), AppHarness.screenText().contains("2,000WAON"));
    }
}
