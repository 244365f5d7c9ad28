/*
 * setUp starts the center and opens the reset form KMGC00 through key 2 of the tile 2 login, so
 * each test begins on that form. identify submits birthday and phone, and newPassword submits the
 * two password fields. dismiss closes an error dialog with key 1 and waits until the given screen
 * is back.
 */
package waon.app;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @Before
    public void setUp() {
        AppHarness.startCenter(null);
        AppHarness.openLogin(2, "KMGZ05");
        AppHarness.clickKey(2);
        AppHarness.waitScreen("KMGC00");
    }

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    private static void identify(String birthday, String tel) {
        AppHarness.typeKey(2, birthday);
        AppHarness.typeKey(3, tel);
        AppHarness.clickKey(1);
    }

    private static void newPassword(String p1, String p2) {
        AppHarness.typeKey(1, p1);
        AppHarness.typeKey(2, p2);
        AppHarness.clickKey(3);
    }

    private static void dismiss(String dialog, String back) {
        AppHarness.waitScreen(dialog);
        AppHarness.clickKey(1);
        AppHarness.waitScreen(back);
    }

    @Test
    public void resetPasswordLogsIn() {
        identify("19800101", "09012345678");
        AppHarness.waitScreen("KMGC01");
        newPassword("reset789", "reset789");
        AppHarness.waitScreen("DialogKMGC02");
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        AppHarness.tapTile(2);
        AppHarness.waitScreen("LoginKMGZ05");
        // On the login screen the password goes to key 3 and key 1 submits it. The reset password
        // must open KMGZ05.
        AppHarness.typeKey(3, "reset789");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGZ05");
    }

    @Test
    public void badInputAndMismatchStayOnTheForm() {
        // An empty birthday gives KMMZ0B, and a wrong birthday, 19800102, gives KZMA02. Both keep
        // the form on KMGC00. Only 19800101 with the same phone reaches KMGC01.
        identify("", "09012345678");
        dismiss("Dialog生年月日を入力してください。(KMMZ0B)", "KMGC00");
        identify("19800102", "09012345678");
        dismiss("Dialogご本人様情報が一致しません(KZMA02)", "KMGC00");
        identify("19800101", "09012345678");
        AppHarness.waitScreen("KMGC01");
        // Passwords differing only in the last character give KMMZ0Q, and the second form KMGC01
        // stays open.
        newPassword("reset789", "reset780");
        dismiss("Dialog2つのパスワードが一致しません。(KMMZ0Q)", "KMGC01");
    }
}
