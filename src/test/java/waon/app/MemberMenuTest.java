/*
 * Runs three member-menu flows from KMGZ05, which is reached by tile 2 after login, and each flow
 * ends back on KMGZ05. The first is a password change refused by the center. The second is a
 * profile update whose phone number shows again on reopening. The third is a limit change that
 * becomes the current limit. reopenMenu waits for the main menu after each completion dialog and
 * re-enters KMGZ05 through tile 2, so the later checks see the screens as freshly opened.
 */
package waon.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberMenuTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    private static void reopenMenu() {
        AppHarness.waitMenu();
        AppHarness.tapTile(2);
        AppHarness.waitScreen("KMGZ05");
    }

    @Test
    public void centerChecksAndSessionRefreshFromUserInf() {
        AppHarness.loginFromMenu(null, 2, "KMGZ05");

        // 13110 with a wrong current password: the center's message, the form stays
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGB01");
        AppHarness.typeKey(1, "wrong999");
        AppHarness.typeKey(2, "newpw567");
        AppHarness.typeKey(3, "newpw567");
        AppHarness.clickKey(4);
        AppHarness.waitScreen("Dialogパスワードが違います(KZMA01)");
        // Key 1 closes the error dialog and keeps the form. Key 0 then leaves it without a change,
        // so the original password stays in force for the rest of the test.
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGB01");
        AppHarness.clickKey(0);
        AppHarness.waitScreen("KMGZ05");

        // 14110: the new profile comes back in user_inf and fills KMGB10 next time
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMGB10");
        AppHarness.typeKey(7, "09099998888");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGB11");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("DialogKMGB12");
        AppHarness.clickKey(0);
        reopenMenu();
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMGB10");
        assertTrue(AppHarness.screenText().contains("09099998888"));
        AppHarness.clickKey(0);
        AppHarness.waitScreen("KMGZ05");

        // 31110 -> KMGL00 -> KMGL01 -> 31120: the new limit is the current one afterwards
        AppHarness.clickKey(6);
        AppHarness.waitScreen("KMGL00");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGL01");
        // Before the change the current limit reads 50,000円. After DialogKMGL02 and the same path
        // again, it reads 200,000円.
        assertTrue(AppHarness.screenText().contains("現在WAON上限額\n50,000円"));
        AppHarness.clickKey(1);
        AppHarness.waitScreen("DialogKMGL02");
        AppHarness.clickKey(0);
        reopenMenu();
        AppHarness.clickKey(6);
        AppHarness.waitScreen("KMGL00");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGL01");
        assertTrue(AppHarness.screenText().contains("現在WAON上限額\n200,000円"));
    }
}
