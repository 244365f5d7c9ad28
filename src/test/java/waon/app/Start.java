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
        System.out.println("  points:  " + f[1] + " (downloadable, from the center), point total " + f[2] + " (chip)");
        System.out.println("  tiles (tag=image): " + String.join(", ", AppHarness.menuTiles()));
        System.out.println("  link (tag 7): " + ((android.widget.TextView) App.getRootLayout().findViewWithTag(7)).getText());
        System.out.println("  ticker:  " + AppHarness.tickerText());
    }
}
