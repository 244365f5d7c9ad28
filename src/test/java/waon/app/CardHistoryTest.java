package waon.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardHistoryTest {

    @Before
    public void setUp() {
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.heldCard(null);
        AppHarness.launch(null);
        AppHarness.waitMenu();
        AppHarness.tapTile(4);
        AppHarness.waitScreen("LoginKMGZ12");
        AppHarness.type(3, "pass1234");
        AppHarness.click(1);
        AppHarness.waitScreen("KMGZ12");
    }

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void cardHistoryListsTheChipRecords() {
        AppHarness.click(1);
        AppHarness.waitScreen("KMG300");
        String t = AppHarness.screenText();
        System.out.println("KMG300 TEXT: " + t.replace('\n', '|'));
    }
}
