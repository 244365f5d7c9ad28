package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Paying or cancelling with an auth code handed over by the browser. */
@RunWith(RobolectricTestRunner.class)
public class TradeAuthTest {

    @Before
    public void setUp() {
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.heldCard(null);
    }

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    /** The browser opens BrowserHook with the code, which starts App. */
    private static void openFromBrowser(String code) {
        // The code is appended as the whole value of trade_auth_code. BrowserHook is built with
        // this VIEW intent, and the activity it asks to start is the one handed to
        // AppHarness.launch.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("emoneyapp://trade?trade_auth_code=" + code));
        BrowserHook hook = Robolectric.buildActivity(BrowserHook.class, view).create().get();
        // If the hook started nothing, getNextStartedActivity gives null, and that null is what
        // launch receives.
        AppHarness.launch(shadowOf(hook).getNextStartedActivity());
    }

    private static void logIn(String screen) {
        AppHarness.waitScreen(screen);
        // The password is typed into key 3 of the login screen, and key 1 then submits it.
        AppHarness.typeKey(3, "pass1234");
        AppHarness.clickKey(1);
    }

    @Test
    public void paymentFromBrowserTakesAmountOffChip() {
        openFromBrowser("AUTH000100000000000000000");
        AppHarness.waitScreen("KNG001");
        AppHarness.clickKey(1);
        logIn("LoginKNG001");
        AppHarness.waitScreen("KNG002");
        // The full screen text is the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(AppHarness.screenText(), AppHarness.screenText().contains("1,300円"));
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        // The Java literal is a backslash followed by 1,300, which is the form the menu uses for
        // the amount.
        assertEquals("\\1,300", AppHarness.menuFigures()[0]);
    }

    @Test
    public void cancelFromBrowserGivesAmountBack() {
        openFromBrowser("AUTH000300000000000000000");
        AppHarness.waitScreen("KNG101");
        AppHarness.clickKey(1);
        logIn("LoginKNG002");
        AppHarness.waitScreen("KNG102");
        String text = AppHarness.screenText();
        // Both figures must appear on the cancel result screen: the cancelled 200円 and the 1,800円
        // shown with it.
        assertTrue(text, text.contains("取消金額\n200円") && text.contains("1,800円"));
    }

    /** Back from the browser, the code ends at the next parameter; a card changed there restarts the flow. */
    @Test
    public void returnFromBrowserTakesCodeAndRestartsForAnotherCard() {
        AppHarness.launch(null);
        AppHarness.waitMenu();
        AppHarness.returnFromBrowser(new Intent(Intent.ACTION_VIEW,
                Uri.parse("emoneyapp://trade?trade_auth_code=AUTH000100000000000000000&from=mail#top")));
        AppHarness.waitScreen("KNG001");
        AppHarness.restartsWithSecondCard(() -> AppHarness.clickKey(0));
    }

    @Test
    public void unknownCodeAndUnregisteredCardGiveTheirMessages() {
        openFromBrowser("AUTH099900000000000000000");
        // A dialog's screen id is "Dialog" followed by its message text, so the message, including
        // its KZMA04 code, is matched exactly.
        AppHarness.waitScreen("Dialog" + "取引認証コードが見つかりません(KZMA04)");
        AppHarness.click(1);
        AppHarness.waitScreen("KMGZ19");
        // Key 1 on KMGZ19 leads back to the same dialog, so the loop is walked twice before key 0
        // returns to the menu.
        AppHarness.clickKey(1);
        AppHarness.waitScreen("Dialog" + "取引認証コードが見つかりません(KZMA04)");
        AppHarness.click(1);
        AppHarness.waitScreen("KMGZ19");
        AppHarness.clickKey(0);
        AppHarness.waitMenu();

        // The app is finished and the card is swapped within this test. The center started in
        // setUp keeps running for the second case.
        AppHarness.finish();
        AppHarness.useCard("stubs/cards/unissued.txt");
        openFromBrowser("AUTH000100000000000000000");
        AppHarness.waitScreen("Dialog" + "お支払いの前にカードを登録してください。(KMMZ57)");
    }
}
