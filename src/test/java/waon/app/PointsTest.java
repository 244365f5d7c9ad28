/*
 * Tests the points menu KMGZ07, reached through the tile 3 login. It covers downloading part of
 * the downloadable points, paging the point history, and depositing chip points. refused types an
 * amount at key 2, submits it, checks the message code in the dialog and closes it, so a later
 * step can type a valid amount on the same screen. menuFigures gives the balance, the downloadable
 * points and the chip point total, in that order.
 */
package waon.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Points download, history and deposit from main menu tile 3. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    /**
     * A directory path gives the center the data files written there by the caller, as
     * historyPagesForwardAndBack does. Null is passed otherwise.
     */
    private static void openPointMenu(String centerData) {
        AppHarness.loginFromMenu(centerData, 3, "KMGZ07");
    }

    /** Enters amount on the active screen and expects the validator's message code; OK goes back to screen. */
    private static void refused(String amount, String code, String screen) {
        AppHarness.typeKey(2, amount);
        AppHarness.clickKey(1);
        AppHarness.waitScreen("Dialog");
        assertTrue(AppHarness.screenText(), AppHarness.screenText().contains("(" + code + ")"));
        AppHarness.clickKey(1);
        AppHarness.waitScreen(screen);
    }

    @Test
    public void downloadingPartRaisesChipPointsAndLowersDownloadable() {
        openPointMenu(null);
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG800");
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMG803");
        refused("6", "KMMZ1O", "KMG803");           // 600 of 500 downloadable
        // The amount field counts in hundreds: 6 was checked as 600, so 3 downloads 300 points.
        AppHarness.typeKey(2, "3");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG801");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("DialogKMG802");
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        // downloadable 500 -> 200 (from the center), chip points 1,200 -> 1,500
        assertArrayEquals(new String[] { "\\1,600", "P200", "P1,500" }, AppHarness.menuFigures());
    }

    @Test
    public void historyPagesForwardAndBack() throws Exception {
        // Builds a copy of the center data in a temporary directory with four extra point rows.
        // replaceFirst inserts them once, before the first point= line that follows a newline, so
        // the history holds 7 rows over two pages.
        File dir = Files.createTempDirectory("center").toFile();
        String members = new String(Files.readAllBytes(new File("stubs/center/members.txt").toPath()), StandardCharsets.UTF_8);
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= 4; i++)
            rows.append("point=2025/04/0").append(i).append(",extra").append(i).append(",10\n");
        Files.write(new File(dir, "members.txt").toPath(),
                members.replaceFirst("\npoint=", "\n" + rows + "point=").getBytes(StandardCharsets.UTF_8));
        Files.copy(new File("stubs/center/trades.txt").toPath(), new File(dir, "trades.txt").toPath());
        openPointMenu(dir.getPath());
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG800");
        AppHarness.clickKey(3);
        AppHarness.waitScreen("KMG810");
        assertTrue(AppHarness.screenText().contains("extra1"));    // page 0: the 5 newest of 7 rows
        // Key 1 moves to the older page, which holds the registration points and not extra1. Key 2
        // moves back to the newest page.
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMG810");
        assertTrue(AppHarness.screenText().contains("新規登録ポイント"));
        assertTrue(!AppHarness.screenText().contains("extra1"));
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMG810");
        assertTrue(AppHarness.screenText().contains("extra1"));
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
    }

    @Test
    public void depositTakesPointsOffTheChip() {
        openPointMenu(null);
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMGP00");
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMGP20");
        assertTrue(AppHarness.screenText().contains("ポイント交換のご案内"));
        // Back from the exchange guide KMGP20 returns to KMGP00 instead of leaving the points
        // menu.
        AppHarness.back();
        AppHarness.waitScreen("KMGP00");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGP10");
        refused("150", "KMMZ53", "KMGP10");         // unit 100
        refused("6000", "KMMZ52", "KMGP10");        // 5,000 still depositable
        // 300 passes both checks, being a multiple of 100 and within 5,000. The chip total then
        // falls from 1,200 to 900, shown as menu figure 2.
        AppHarness.typeKey(2, "300");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGP11");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGP12");
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        assertEquals("P900", AppHarness.menuFigures()[2]);
    }
}
