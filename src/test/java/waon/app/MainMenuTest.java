/*
 * setUp starts the center and clears any held card before each test, and tearDown finishes the app
 * and stops the center. Each test therefore picks its card with useCard before launching. The
 * tests cover the ticker and the campaign list KMGX00 from tile 8, the link button starting an
 * ACTION_VIEW activity, and a restart when a different card appears after a pause. They also cover
 * the leave screen KMGZ08 for a card whose status flags fail.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu's ticker, campaign list, leave screen and restart. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() {
        AppHarness.startCenter(null);
        AppHarness.heldCard(null);
    }

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void tickerOpensCampaignListOfTheFeed() {
        AppHarness.useCard("stubs/cards/issued.txt");
        App app = AppHarness.launch(null);
        AppHarness.waitMenu();
        assertTrue(AppHarness.tickerText().startsWith("春のポイント2倍キャンペーン/"));
        AppHarness.tapTile(8);
        AppHarness.waitScreen("KMGX00");
        String text = AppHarness.screenText();
        assertTrue(text, text.contains("春のポイント2倍キャンペーン") && text.contains("チャージでポイントプレゼント")
                && text.contains("新規登録で50ポイント"));

        // The second item's button opens its link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/page/campaign2.html"));
        // The URL is passed to addBrowser before the click. Afterwards only the data URI of the
        // next activity started from app is compared with the expected intent.
        AppHarness.addBrowser(view.getDataString());
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMGX00");
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void differentCardAfterPauseRestartsWithThatCard() {
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.launch(null);
        AppHarness.waitMenu();
        AppHarness.restartsWithSecondCard(() -> AppHarness.tapTile(4));
    }

    @Test
    public void cardFailingFlagsShowsLeaveScreenAndBackIsLeftToSystem() throws Exception {
        // Status G of the card (service 67CB block 1, byte 14) set to 00.
        File card = File.createTempFile("leave", ".txt");
        card.deleteOnExit();
        String issued = new String(Files.readAllBytes(Paths.get("stubs/cards/issued.txt")), StandardCharsets.US_ASCII);
        // String.replace rewrites every occurrence in the hex dump, so the pattern has to be
        // specific enough to hit only the status byte named above.
        Files.write(card.toPath(), issued.replace("00 00 44 51", "00 00 04 51").getBytes(StandardCharsets.US_ASCII));
        AppHarness.useCard(card.getPath());
        App app = AppHarness.launch(null);
        AppHarness.waitScreen("KMGZ08");
        AppHarness.back();
        // Back on KMGZ08 is not consumed by the app, so the activity is finishing afterwards.
        assertTrue(app.isFinishing());
    }
}
