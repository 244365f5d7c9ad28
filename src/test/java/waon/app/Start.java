package waon.app;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start command (not a test): starts the center stand-in, launches App with the issued card and
 * prints what the main menu shows.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void start() {
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.heldCard(null);
        AppHarness.launch(null);
        AppHarness.waitMenu();
        String[] f = AppHarness.menuFigures();
        System.out.println("Main menu");
        System.out.println("  balance: " + f[0]);
        System.out.println("  points:  " + f[1] + " (total " + f[2] + ")");
        System.out.println("  tiles (tag: label): 1: AuthStep, 2: WaonScreen, 3: PointScreen, 4: WaonBalanceScreen KMGZ12, 5: WaonBalanceScreen, 7: link \"" 
                + AppHarness.screenText().replace('\n', ' ') + "\"");
        System.out.println("  ticker:  " + AppHarness.tickerText());
    }
}
