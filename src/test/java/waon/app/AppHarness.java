package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.DisplayScreen;

/**
 * Test harness: starts the center stand-in as its own process, launches App under Robolectric
 * (the host's part only: the package manager knows com.felicanetworks.mfc, and binding Felica and
 * FSC delivers their LocalBinders), and drives the screens from the main thread.
 */
public final class AppHarness {

    public static final int CENTER_PORT = 18080;
    private static final long TIMEOUT_MS = 20000;

    private static Process center;
    private static boolean hookAdded;
    private static ActivityController<App> controller;

    private AppHarness() {
    }

    // ---- center stand-in ----

    /** Starts a fresh center stand-in (killing the one started before) on data dir (null: stubs/center). */
    public static void startCenter(String dataDir) {
        stopCenter();
        long end = System.currentTimeMillis() + 10000;
        while (portAnswers()) {
            if (System.currentTimeMillis() > end)
                fail("port " + CENTER_PORT + " is taken by a center this harness did not start");
            sleep(100);
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", classesDir(), "-Dcenter.port=" + CENTER_PORT,
                "-Dcenter.data=" + (dataDir == null ? "stubs/center" : dataDir), "center.CenterServer");
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "center-" + CENTER_PORT + ".log"));
        if (!hookAdded) {
            hookAdded = true;
            Runtime.getRuntime().addShutdownHook(new Thread(AppHarness::stopCenter));
        }
        try {
            center = pb.start();
        } catch (java.io.IOException e) {
            throw new AssertionError("cannot start center: " + e, e);
        }
        end = System.currentTimeMillis() + 15000;
        while (!portAnswers()) {
            if (!center.isAlive() || System.currentTimeMillis() > end)
                fail("center did not start (see " + System.getProperty("java.io.tmpdir") + "/center-" + CENTER_PORT + ".log)");
            sleep(100);
        }
    }

    /** Stops the center stand-in started by startCenter, if any. */
    public static synchronized void stopCenter() {
        if (center != null) {
            center.destroy();
            try {
                center.waitFor();
            } catch (InterruptedException e) {
            }
            center = null;
        }
    }

    private static boolean portAnswers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", CENTER_PORT), 300);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The class folder holding center.CenterServer (the main classes of this build). */
    private static String classesDir() {
        URL url = AppHarness.class.getClassLoader().getResource("center/CenterServer.class");
        if (url != null && "file".equals(url.getProtocol())) {
            String p = url.getPath();
            return new File(p.substring(0, p.length() - "center/CenterServer.class".length())).getPath();
        }
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (new File(e, "center/CenterServer.class").isFile())
                return e;
        }
        throw new AssertionError("center.CenterServer classes not found");
    }

    // ---- FeliCa stand-in ----

    /** Uses the card data file at path as the phone's own chip (null: the stand-in's default). */
    public static void useCard(String path) {
        setProp("felica.card", path);
        Felica.reset();
    }

    /** Holds the card data file at path to the phone (null: no card held). */
    public static void heldCard(String path) {
        setProp("felica.heldCard", path);
        Felica.reset();
    }

    private static void setProp(String key, String value) {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    // ---- App ----

    /** Does the host's part and launches App with the intent (null: a plain launch). */
    public static App launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.felicanetworks.mfc";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);

        hostServices();

        controller = Robolectric.buildActivity(App.class, intent);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Runs the main looper once (posted work, and time moved on by a few ms). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** The screen name of the active DisplayScreen, or null. */
    public static String activeScreen() {
        DisplayScreen s = DisplayScreen.activeScreen;
        return s == null ? null : s.screen;
    }

    /**
     * Runs the main looper until the screen code waits for input; a code starting with "Dialog"
     * matches a dialog whose message starts with the rest.
     */
    public static DisplayScreen waitScreen(String code) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            DisplayScreen s = DisplayScreen.activeScreen;
            if (s != null && s.screen != null
                    && (code.equals(s.screen) || (code.startsWith("Dialog") && s.screen.startsWith(code)))) {
                idle();
                return s;
            }
            if (System.currentTimeMillis() > end)
                fail("screen " + code + " not reached; active: " + describeActive());
            sleep(10);
        }
    }

    /** Runs the main looper until the main menu (CampaignBanner) waits for a tap. */
    public static CampaignBanner waitMenu() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (CampaignBanner.instance != null && CampaignBanner.isInteractive() && workerWaiting()) {
                idle();
                return CampaignBanner.instance;
            }
            if (System.currentTimeMillis() > end)
                fail("main menu not reached; active: " + describeActive());
            sleep(10);
        }
    }

    private static String describeActive() {
        Thread w = worker();
        return "screen " + activeScreen() + ", menu " + (CampaignBanner.instance != null)
                + ", worker " + (w == null ? "none" : w.getState()) + ", text [" + screenText().replace('\n', '|') + "]";
    }

    private static boolean workerWaiting() {
        Thread w = worker();
        return w != null && w.getState() == Thread.State.WAITING;
    }

    /** App's worker thread, or null. */
    public static Thread worker() {
        return (Thread) getField(App.class, null, "workThread");
    }

    /** performClick on the view with that id (DisplayScreen ids run 1..N), then runs the looper. */
    public static void click(int id) {
        clickView(viewById(id));
    }

    private static View viewById(int id) {
        View v = App.getRootLayout().findViewById(id);
        assertNotNull("no view with id " + id + " on " + activeScreen(), v);
        return v;
    }

    /** performClick, then waits (1 s at most) until the worker has taken the click, so that waiting for the same
     * screen code sees its next pass, and runs the looper. */
    private static void clickView(View v) {
        DisplayScreen before = DisplayScreen.activeScreen;
        v.performClick();
        long end = System.currentTimeMillis() + 1000;
        while (before != null && DisplayScreen.activeScreen == before && System.currentTimeMillis() < end)
            sleep(5);
        idle();
    }

    /** Sets the text of the EditText with that id. */
    public static void type(int id, String text) {
        ((EditText) viewById(id)).setText(text);
        idle();
    }

    /** performClick on the menu view with that tag (tiles 1-5, link 7, ticker 8), then runs the looper. */
    public static void tapTile(int tag) {
        View v = App.getRootLayout().findViewWithTag(Integer.valueOf(tag));
        assertNotNull("no menu view with tag " + tag, v);
        v.performClick();
        idle();
    }

    /** All TextView texts under App's root layout, joined with "\n". */
    public static String screenText() {
        List<String> out = new ArrayList<>();
        if (App.getRootLayout() != null)
            collectText(App.getRootLayout(), out);
        return String.join("\n", out);
    }

    private static void collectText(View v, List<String> out) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0)
                out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collectText(g.getChildAt(i), out);
        }
    }

    /**
     * What the menu's digit images show: {balance, points, point total}, e.g. {"\\1,600", "P1,200", "P0"}
     * (an image the digit set lacks reads as '?').
     */
    public static String[] menuFigures() {
        CampaignBanner b = CampaignBanner.instance;
        assertNotNull("no main menu", b);
        return new String[] { digits(b, "balanceDigits"), digits(b, "pointDigits"), digits(b, "pointTotalDigits") };
    }

    private static String digits(CampaignBanner b, String field) {
        LinearLayout layout = (LinearLayout) getField(CampaignBanner.class, b, field);
        Bitmap[] set = (Bitmap[]) getField(CampaignBanner.class, null, "digitBitmaps");
        String chars = "0123456789,\\P-";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            Drawable d = ((ImageView) layout.getChildAt(i)).getDrawable();
            Bitmap bm = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            char c = '?';
            for (int n = 0; n < set.length; n++)
                if (bm != null && set[n] == bm)
                    c = chars.charAt(n);
            sb.append(c);
        }
        return sb.toString();
    }

    /** The menu's tiles as "tag=image id" (tags 1-5; the animated tile has tag 0), in screen order. */
    public static List<String> menuTiles() {
        List<String> out = new ArrayList<>();
        List<?> bitmaps = (List<?>) getField(CampaignBanner.class, null, "campaignBitmaps");
        String[] names = (String[]) getField(CampaignBanner.class, null, "campaignImageNames");
        for (int tag = 0; tag <= 5; tag++) {
            View v = App.getRootLayout().findViewWithTag(Integer.valueOf(tag));
            if (!(v instanceof ImageView))
                continue;
            Drawable d = ((ImageView) v).getDrawable();
            int n = d instanceof BitmapDrawable ? bitmaps.indexOf(((BitmapDrawable) d).getBitmap()) : -1;
            out.add(tag + "=" + (n >= 0 ? names[n] : "animation"));
        }
        return out;
    }

    /** The ticker text of the main menu (waits up to 10 s for the feed), or "". */
    public static String tickerText() {
        View v = App.getRootLayout().findViewWithTag(Integer.valueOf(8));
        long end = System.currentTimeMillis() + 10000;
        while (v instanceof TextView && ((TextView) v).getText().length() == 0 && System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Ends App's worker and the activity, so the next test starts clean. Call from @After. */
    public static void finish() {
        Thread w = worker();
        if (w != null) {
            long end = System.currentTimeMillis() + 5000;
            while (w.isAlive() && System.currentTimeMillis() < end) {
                w.interrupt();
                idle();
                sleep(20);
            }
        }
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
            controller = null;
        }
        setField(App.class, "workThread", null);
        App.tradeAuthCode = null;
        // An interrupted wait leaves these set; the next launch must not see them.
        DisplayScreen.reset();
        CampaignBanner.resetInstance();
    }

    private static Object getField(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setField(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The view the active screen registered under its own key (the id its code uses), or fails. */
    public static View keyView(int key) {
        DisplayScreen s = DisplayScreen.activeScreen;
        assertNotNull("no active screen", s);
        View v = (View) ((java.util.Map<?, ?>) getField(DisplayScreen.class, s, "idViews")).get(Integer.valueOf(key));
        assertNotNull("no view with key " + key + " on " + activeScreen(), v);
        return v;
    }

    /** performClick on the view the screen code knows by that key, then runs the looper. */
    public static void clickKey(int key) {
        clickView(keyView(key));
    }

    /** Sets the text of the EditText the screen code knows by that key. */
    public static void typeKey(int key, String text) {
        ((EditText) keyView(key)).setText(text);
        idle();
    }

    /** The host's part for a link: a browser answers ACTION_VIEW of url. */
    public static void addBrowser(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /** The next activity that App starts, waiting 5 s at most (null if none). */
    public static Intent waitStartedActivity() {
        Intent started = null;
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; idle())
            started = shadowOf(controller.get()).getNextStartedActivity();
        return started;
    }

    /** Presses the phone's back key on App, then runs the looper. */
    public static void back() {
        controller.get().onBackPressed();
        idle();
    }

    /** The host's part without App: binding Felica and FSC delivers their LocalBinders. Connections are delivered
     * inside bindService, so App's 500 ms wait in getFelica/getFsc never depends on when the looper next runs. */
    public static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent fi = new Intent(app, Felica.class);
        Felica felica = Robolectric.buildService(Felica.class, fi).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(fi,
                new ComponentName(app, Felica.class), felica.onBind(fi));
        Intent si = new Intent(app, FSC.class);
        FSC fsc = Robolectric.buildService(FSC.class, si).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(si,
                new ComponentName(app, FSC.class), fsc.onBind(si));
    }

    /**
     * Holds the card of heldCard(...) to the phone over NFC-F: waits until App's NFC adapter is in
     * reader mode, then hands its reader callback a tag whose frames NfcFCard answers; seenAgain:
     * the phone sees the card again (a new, unconnected tag) while its first frame is answered.
     */
    public static void tapCardOverNfc(boolean seenAgain) {
        org.robolectric.shadows.ShadowNfcAdapter nfc = shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(App.getContext()));
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!nfc.isInReaderMode()) {
            if (System.currentTimeMillis() > end)
                fail("reader mode not started; active: " + describeActive());
            idle();
            sleep(10);
        }
        android.nfc.Tag[] again = { null };
        android.nfc.INfcTag service = (android.nfc.INfcTag) java.lang.reflect.Proxy.newProxyInstance(
                android.nfc.INfcTag.class.getClassLoader(), new Class<?>[] { android.nfc.INfcTag.class }, (p, m, a) -> {
                    if (m.getName().equals("transceive")) {
                        if (again[0] != null) {
                            android.nfc.Tag t = again[0];
                            again[0] = null;
                            nfc.dispatchTagDiscovered(t);
                        }
                        byte[] r = com.felicanetworks.mfc.NfcFCard.transceive((byte[]) a[1]);
                        return new android.nfc.TransceiveResult(r == null ? android.nfc.TransceiveResult.RESULT_TAGLOST
                                : android.nfc.TransceiveResult.RESULT_SUCCESS, r);
                    }
                    Class<?> t = m.getReturnType();
                    return t == boolean.class ? Boolean.TRUE : t == int.class ? Integer.valueOf(0) : null;
                });
        android.os.Bundle extras = new android.os.Bundle();
        extras.putByteArray(android.nfc.tech.NfcF.EXTRA_SC, new byte[] { (byte) 0xFE, 0 });
        extras.putByteArray(android.nfc.tech.NfcF.EXTRA_PMM, new byte[8]);
        android.nfc.Tag tag = new android.nfc.Tag(com.felicanetworks.mfc.NfcFCard.idm(),
                new int[] { android.nfc.tech.TagTechnology.NFC_F }, new android.os.Bundle[] { extras }, 1, 0L, service);
        if (seenAgain)
            again[0] = new android.nfc.Tag(com.felicanetworks.mfc.NfcFCard.idm(),
                    new int[] { android.nfc.tech.TagTechnology.NFC_F }, new android.os.Bundle[] { extras }, 2, 0L, service);
        // Robolectric's connect() of a tag technology only flags it; transceive also needs this.
        tag.setConnectedTechnology(android.nfc.tech.TagTechnology.NFC_F);
        nfc.dispatchTagDiscovered(tag);
    }

    /** Leaves App for the browser, which comes back through BrowserHook with the link view; App restarts. */
    public static void returnFromBrowser(Intent view) {
        controller.pause().stop();
        Robolectric.buildActivity(BrowserHook.class, view).create();
        controller.restart().resume();
        idle();
    }

    /** Pauses and resumes App (as when the user leaves the app and comes back), then runs the looper. */
    public static void pauseAndResume() {
        controller.pause().resume();
        idle();
    }

    /**
     * Pauses and resumes App, then the phone holds the second card and touch wakes the waiting
     * screen: App tells of the other card and restarts with it, up to the main menu.
     */
    public static void restartsWithSecondCard(Runnable touch) {
        pauseAndResume();
        useCard("stubs/cards/second.txt");
        touch.run();
        waitScreen("Dialog" + "別のカードが見つかりました。アプリを再起動します。(KMMZ3P)");
        click(1);
        // The second card is no member of the center: its point query fails, then the menu shows it.
        waitScreen("Dialog" + "会員情報が見つかりません(KZMA02)");
        click(1);
        waitMenu();
        assertEquals("\\5,000", menuFigures()[0]);
    }

    /** Launches App with the issued card and taps the menu view with tag, up to its login screen "Login" + code. */
    public static void openLogin(int tag, String code) {
        useCard("stubs/cards/issued.txt");
        launch(null);
        waitMenu();
        tapTile(tag);
        waitScreen("Login" + code);
    }

    /** Enters the password on the login screen and presses its login button. */
    public static void logIn(String password) {
        typeKey(3, password);
        clickKey(1);
    }

    /** Starts the center (dataDir, or null for stubs/center), opens the login of the menu view with tag and logs in
     * with the member's password, up to the screen code. */
    public static void loginFromMenu(String dataDir, int tag, String code) {
        startCenter(dataDir);
        openLogin(tag, code);
        logIn("pass1234");
        waitScreen(code);
    }
}
