/*
 * Changes the password from pass1234 to newpw567 on KMGB01 and finishes the app, then logs in
 * again via tile 2. The old password must give KZMA01 and return to LoginKMGZ05, and the new one
 * must open KMGZ05. The center is not stopped between the two launches, so it still holds the
 * changed password at the second login.
 */
package waon.app;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void changedPasswordLogsInAndOldOneIsRefused() {
        AppHarness.loginFromMenu(null, 2, "KMGZ05");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("KMGB01");
        AppHarness.typeKey(1, "pass1234");
        AppHarness.typeKey(2, "newpw567");
        AppHarness.typeKey(3, "newpw567");
        AppHarness.clickKey(4);
        AppHarness.waitScreen("DialogKMGB02");
        AppHarness.clickKey(0);
        AppHarness.waitMenu();
        AppHarness.finish();

        AppHarness.openLogin(2, "KMGZ05");
        AppHarness.logIn("pass1234");
        AppHarness.waitScreen("Dialogパスワードが違います(KZMA01)");
        AppHarness.clickKey(1);
        AppHarness.waitScreen("LoginKMGZ05");
        AppHarness.logIn("newpw567");
        AppHarness.waitScreen("KMGZ05");
    }
}
