package waon.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The browser returns here through a deep link. This activity extracts the trade auth code and
 * re-enters App, which, seeing hookActive set, runs the start flow again in onRestart.
 */
public class BrowserHook extends Activity {

    public static boolean hookActive = false;

    public static void resetHook() {
        hookActive = false;
    }

    private final String authCodeKey = "trade_auth_code=";

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getDataString();
        if (url != null) {
            int index = url.indexOf(authCodeKey);
            // The index must be greater than 0, so a key at the very start of the URL is ignored.
            // The code runs from the key up to the next parameter or fragment.
            if (index > 0) {
                App.tradeAuthCode = url.substring(index + authCodeKey.length()).split("[&#]")[0];
            }
        }
        hookActive = true;
        Intent mainIntent = new Intent(BrowserHook.this, App.class);
        startActivityForResult(mainIntent, 0);
    }
}
