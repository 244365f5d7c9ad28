package waon.app;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void issuedCardReachesMenuWithCardBalance() {
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.heldCard(null);
        AppHarness.launch(null);
        AppHarness.waitMenu();
        assertEquals("\\1,600", AppHarness.menuFigures()[0]);
    }
}
