/*
 * Opens KMGZ10 from main menu tile 5 with the issued card, then goes to KMGE00 with its key 3.
 * Checks that this screen shows x02.27.04.
 */
package waon.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoMenuTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void versionScreenShowsTheVersion() {
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.launch(null);
        AppHarness.waitMenu();
        AppHarness.tapTile(5);
        AppHarness.waitScreen("KMGZ10");
        AppHarness.clickKey(3);
        AppHarness.waitScreen("KMGE00");
        String t = AppHarness.screenText();
        assertTrue(t, t.contains("x02.27.04"));
    }
}
