package waon.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 21: main menu tile 1 leads through the KMGZ04 login to AuthStep's KMGA00. */
@RunWith(RobolectricTestRunner.class)
public class AuthStepTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void tileOneLogsInAndShowsDownloadableValue() {
        AppHarness.startCenter(null);
        AppHarness.openLogin(1, "KMGZ04");
        AppHarness.logIn("pass1234");
        AppHarness.waitScreen("KMGA00");
        assertTrue(AppHarness.screenText(), AppHarness.screenText().contains("1,000WAON"));
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
    }
}
