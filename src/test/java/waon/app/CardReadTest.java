/*
 * Tests reading another card on the import screen KMGX10, reached from KMGZ12. The card is read
 * over an Android NFC adapter or, when the NFC system feature is not declared, through the FeliCa
 * library. Each test sets the held card file with heldCard before opening the screen. tearDown
 * resets it with heldCard(null), so later tests do not see it. Robolectric shadows supply the NFC
 * feature flag and the adapter's enabled state.
 */
package waon.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardReadTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
        AppHarness.heldCard(null);
    }

    /** Logs in, opens KMGZ12 and its card import screen KMGX10. */
    private static void openImport() {
        AppHarness.loginFromMenu(null, 4, "KMGZ12");
        AppHarness.clickKey(3);
        AppHarness.waitScreen("KMGX10");
    }

    /**
     * Declares FEATURE_NFC on the Robolectric package manager so the app treats the device as
     * NFC-capable. The third test skips this call and so takes the other read path.
     */
    private static void nfcFeature() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void cardHeldOverNfcShowsItsBalance() {
        AppHarness.heldCard("stubs/cards/second.txt");
        nfcFeature();
        openImport();
        AppHarness.clickKey(1);
        // The shadow adapter starts disabled, so the first key 1 gives the KMMZ3U dialog. Its key
        // 1 returns to KMGX10, and only after setEnabled(true) does key 1 reach KMGX11.
        AppHarness.waitScreen("Dialog" + "NFCがオフです。設定でオンにしてください。(KMMZ3U)");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGX10");
        shadowOf(NfcAdapter.getDefaultAdapter(App.getContext())).setEnabled(true);
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGX11");
        AppHarness.tapCardOverNfc(false);
        AppHarness.waitScreen("KMGX12");
        String t = AppHarness.screenText();
        assertTrue(t, t.contains("5,000WAON"));
        // The issued card's 1,600 must not appear, which shows the result comes from the held card
        // and not the card in use.
        assertFalse(t, t.contains("1,600"));
        assertTrue(t, t.contains("2026/11/28 10:40\n支払い\n-￥1,000"));
        AppHarness.clickKey(0); // stops the result timer
        AppHarness.waitMenu();
    }

    @Test
    public void cardSeenAgainDuringTheReadIsStillRead() {
        AppHarness.heldCard("stubs/cards/second.txt");
        nfcFeature();
        openImport();
        shadowOf(NfcAdapter.getDefaultAdapter(App.getContext())).setEnabled(true);
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGX11");
        // This variant of the tap still has to end on KMGX12 with the second card's 5,000WAON.
        AppHarness.tapCardOverNfc(true);
        AppHarness.waitScreen("KMGX12");
        assertTrue(AppHarness.screenText(), AppHarness.screenText().contains("5,000WAON"));
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
    }

    @Test
    public void cardsThatCannotBeShownGiveTheirMessages() throws Exception {
        // Without an NFC adapter the card is read through the FeliCa library.
        AppHarness.heldCard("stubs/cards/unissued.txt");
        openImport();
        AppHarness.clickKey(1);
        AppHarness.waitScreen("Dialog" + "このカードはアプリで読み取れません。(KMMZ73)");

        File stopped = File.createTempFile("stopped", ".txt");
        stopped.deleteOnExit();
        String second = new String(Files.readAllBytes(Paths.get("stubs/cards/second.txt")), StandardCharsets.US_ASCII);
        // The card file is a US-ASCII hex dump, so a text replace edits bytes. It changes one 00
        // to 80 in every block matching this pattern of the second card. With only that change,
        // the read gives KMMZ74 instead of a result screen.
        Files.write(stopped.toPath(), second.replace("01 00 00 00 00 00 00 00 00 44 51", "01 00 00 00 00 00 00 80 00 44 51")
                .getBytes(StandardCharsets.US_ASCII));
        AppHarness.heldCard(stopped.getPath());
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGX10");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("Dialog" + "このカードはご利用いただけません。(KMMZ74)");
    }
}
