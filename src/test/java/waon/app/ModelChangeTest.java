/*
 * Tests moving the card to a new phone. prepareMove logs in via menu tile 7 to KMG410, completes
 * the move request and reads the nine-digit password that KMG412 shows as three groups. One test
 * relaunches with the unissued card and enters that password on KMG400. The other relaunches with
 * the same chip state and sees the stored password again until KMG412's key 1 clears
 * SecureFileStore.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.FelicaCardManager;
import app.core.SecureFileStore;

@RunWith(RobolectricTestRunner.class)
public class ModelChangeTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    /** Prepares the move on the issued card (menu link -> KMG410 -> KMG411 -> 17110) and returns KMG412's password. */
    private static String prepareMove() {
        AppHarness.loginFromMenu(null, 7, "KMG410");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG411");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG412");
        String text = AppHarness.screenText();
        assertTrue(text, text.matches("(?s).*\\n\\d{3}-\\d{3}-\\d{3}\\n.*"));
        // Keeps only the digits of the line shaped ddd-ddd-ddd; for example, 123-456-789 gives
        // 123456789. The match check before it ensures replaceAll finds such a line rather than
        // returning the whole text.
        return text.replaceAll("(?s).*\\n(\\d{3})-(\\d{3})-(\\d{3})\\n.*", "$1$2$3");
    }

    private static void enterOnNewPhone(String pwd) {
        // Splits the nine digits over keys 3, 4 and 5 in groups of three, then fills name,
        // birthday and phone at keys 6 to 9 and presses key 1.
        AppHarness.typeKey(3, pwd.substring(0, 3));
        AppHarness.typeKey(4, pwd.substring(3, 6));
        AppHarness.typeKey(5, pwd.substring(6));
        AppHarness.typeKey(6, "ヤマダ");
        AppHarness.typeKey(7, "タロウ");
        AppHarness.typeKey(8, "19800101");
        AppHarness.typeKey(9, "09012345678");
        AppHarness.clickKey(1);
    }

    @Test
    public void movedBalanceArrivesOnNewChip() {
        String pwd = prepareMove();
        AppHarness.finish();
        AppHarness.useCard("stubs/cards/unissued.txt");
        AppHarness.launch(null);
        AppHarness.waitScreen("KMGZ00");
        AppHarness.clickKey(3);
        AppHarness.waitScreen("KMG400");
        // Changes only the first digit, to 1 if it was 9 and to 9 otherwise, so the entered
        // password surely differs and the center must refuse it with KZMA09.
        String wrong = pwd.startsWith("9") ? "1" + pwd.substring(1) : "9" + pwd.substring(1);
        enterOnNewPhone(wrong);
        assertTrue(AppHarness.waitScreen("Dialog").screen.endsWith("(KZMA09)"));
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG400");
        enterOnNewPhone(pwd);
        AppHarness.waitScreen("KMG401");
        assertTrue(AppHarness.screenText().contains("1,600"));
        AppHarness.clickKey(1);
        AppHarness.waitScreen("DialogKMG402");
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        assertEquals("\\1,600", AppHarness.menuFigures()[0]);
    }

    /** 17110 leaves the chip without its card: the next start (8002) shows the password until KMG412 clears it. */
    @Test
    public void storedPasswordShowsAtStartUntilCleared() {
        String pwd = prepareMove();
        AppHarness.finish();
        // Both fields are static and would otherwise survive finish(). With them null, the launch
        // has to take the card state from the chip again.
        FelicaCardManager.idmBytes = FelicaCardManager.containerIssueBytes = null;    // as in a new process
        AppHarness.launch(null);
        AppHarness.waitScreen("KMG412");
        assertTrue(AppHarness.screenText().contains(pwd.substring(0, 3) + "-" + pwd.substring(3, 6) + "-" + pwd.substring(6)));
        AppHarness.clickKey(1);
        // The stored data may be cleared asynchronously, so the loop idles until
        // SecureFileStore.hasData() is false or 5 seconds pass. The assert then fails if data
        // remains.
        long end = System.currentTimeMillis() + 5000;
        while (SecureFileStore.hasData() && System.currentTimeMillis() < end)
            AppHarness.idle();
        assertFalse(SecureFileStore.hasData());
    }
}
