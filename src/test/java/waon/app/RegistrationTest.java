/*
 * Tests registering an unissued card. setUp launches with the unissued card file, so each test
 * starts on KMGZ00. agree chooses the member kind and accepts KMG000, and fillForm fills KMG001
 * and presses Next. The mileage path reaches the confirmation KMG002 through a lookup on KMG004.
 * checkKmg003 compares the final screen with the card number that FelicaCardManager.cardId holds
 * after registration.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.DefinitionStore;
import app.core.FelicaCardManager;
import app.core.InputValidator;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() {
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/unissued.txt");
        AppHarness.heldCard(null);
        AppHarness.launch(null);
        AppHarness.waitScreen("KMGZ00");
    }

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    /** Button (1: card member, 2: mileage member) of KMGZ00, then Agree on KMG000. */
    private static void agree(int button) {
        AppHarness.click(button);
        AppHarness.waitScreen("KMG000");
        AppHarness.click(2);
    }

    /** Fills KMG001 (view ids 1..10: names, birthday, phone, mail, permit, password twice) and presses Next. */
    private static void fillForm(String name, String password, String confirm) {
        AppHarness.waitScreen("KMG001");
        String[] values = { name, "花子", "ヤマダ", "ハナコ", "19900101", "09011112222", "hanako@example.com" };
        // A null name skips the loop, so only the password fields are typed. The mileage path
        // relies on this because its lookup has already filled the form.
        for (int i = 0; i < values.length && name != null; i++)
            AppHarness.type(i + 1, values[i]);
        // Ids 9 and 10 take the password and confirmation. The permit field at id 8 is not typed,
        // and id 12 is Next.
        AppHarness.type(9, password);
        AppHarness.type(10, confirm);
        AppHarness.click(12);
    }

    /** KMGZ00 button 2 and the KMG004 mileage login (01140 fills the form), up to the confirmation KMG002. */
    private static void mileageMember(String number, String password) {
        agree(2);
        AppHarness.waitScreen("KMG004");
        AppHarness.type(1, number);
        AppHarness.type(2, password);
        AppHarness.click(4);
        fillForm(null, "pass1234", "pass1234");
        AppHarness.waitScreen("KMG002");
    }

    /** KMG003 shows the card number now on the chip and the security code; its button leads to the menu. */
    private static void checkKmg003() {
        AppHarness.waitScreen("KMG003");
        String card = FelicaCardManager.cardId;
        // A card number is 16 digits with a nonzero first digit. The screen must show it on its
        // own line, followed by the security number label and three digits.
        assertTrue(card, card.matches("[1-9][0-9]{15}"));
        assertTrue(AppHarness.screenText(), AppHarness.screenText().matches("(?s).*\n" + card + "\nセキュリティ番号\n[0-9]{3}\n.*"));
    }

    @Test
    public void unissuedCardIsRegisteredAndKmg003ShowsTheNewCardNumber() {
        agree(1);
        fillForm("山田", "pass1234", "pass1234");
        AppHarness.waitScreen("KMG002");
        AppHarness.click(1);
        checkKmg003();
        AppHarness.click(1);
        AppHarness.waitMenu();
        // A newly registered card starts with a balance of \0.
        assertEquals("\\0", AppHarness.menuFigures()[0]);
    }

    @Test
    public void mileageMemberIsLookedUpRegisteredAndLinked() {
        mileageMember("001234567", "jmbpass1");
        assertTrue(AppHarness.screenText(), AppHarness.screenText().contains("佐藤　花子"));
        AppHarness.click(1);
        checkKmg003();
        assertTrue(AppHarness.screenText(), AppHarness.screenText().contains("JMB番号\n001234567"));
        // A mileage card (statusH 00) runs in status 03, whose tile 3 opens the mileage site.
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        // InputValidator.status is static and is read once the menu has appeared.
        assertEquals("03", InputValidator.status);
        String url = DefinitionStore.getAppItemString("JAL_MOBILE_SITE_URL");
        AppHarness.addBrowser(url);
        AppHarness.tapTile(3);
        // waitStartedActivity may return null, so the guard makes the assert fail with a null
        // actual instead of throwing.
        Intent started = AppHarness.waitStartedActivity();
        assertEquals(url, started == null ? null : started.getDataString());
    }

    @Test
    public void mileageMemberLinkedToAnotherCardIsRefusedAndTheLinkCancelled() {
        mileageMember("007654321", "jmbpass2");
        AppHarness.click(1);
        AppHarness.waitScreen("Dialogこのマイレージ会員は他のカードと連携済みです");    // 01160, jmb_lnk_st 3: continue?
        AppHarness.click(1);
        AppHarness.waitScreen("DialogKMG101_CANCEL");    // after 20150
    }

    @Test
    public void badInputShowsTheValidatorMessageAndStaysOnTheForm() {
        agree(1);
        // Each case breaks one rule: an empty family name gives KMMZ01, a two-letter password
        // gives KMMZ6L, and a mismatched confirmation gives KMMZ0Q. Key 1 of each dialog returns
        // to KMG001, where fillForm waits before retyping every field.
        String[][] cases = { { "", "pass1234", "pass1234", "KMMZ01" }, { "山田", "ab", "ab", "KMMZ6L" },
                { "山田", "pass1234", "pass9999", "KMMZ0Q" } };
        for (String[] c : cases) {
            fillForm(c[0], c[1], c[2]);
            AppHarness.waitScreen("Dialog");
            assertTrue(AppHarness.activeScreen(), AppHarness.activeScreen().endsWith("(" + c[3] + ")"));
            AppHarness.click(1);
        }
        AppHarness.waitScreen("KMG001");
    }
}
