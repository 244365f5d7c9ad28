/*
 * Runs the app's whole flow on one background worker thread, while the activity callbacks only set
 * up services, the layout and lifecycle reactions. onCreate binds the Felica and FSC services and
 * starts a worker. The worker clears shared static state and calls checkEnvironment, which repairs
 * the seven definition areas, checks platform prerequisites and hands off to startApp. startApp
 * then chooses between the one-time-password path, checkVersions with registration, or the
 * campaign banner loop. exitApp and restartApp unwind the worker by throwing ExitSignal or
 * RestartSignal, which newFlowWorker catches. BrowserHook shares the static fields, setting
 * tradeAuthCode and hookActive before it starts this activity.
 */
package waon.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import java.util.Hashtable;

import app.auth.WaonBalanceScreen;
import app.auth.RegistrationScreen;
import app.auth.WaonScreen;

import app.core.TransactionManager;
import app.core.MessageDialog;
import app.core.DisplayScreen;
import app.core.InputValidator;
import app.core.LoginActivity;
import app.core.FelicaCardManager;
import app.core.WaonCardReader;
import app.core.DefinitionStore;
import app.core.ConfigHolder;
import app.core.HeaderBanner;
import app.core.SplashBanner;
import app.core.SecureFileStore;
import app.core.VersionUpdater;

public class App extends Activity {

    /**
     * A compile-time switch; when true, checkEnvironment skips the check that the
     * com.felicanetworks.mfc package is installed.
     */
    public static final boolean DEBUG = false;

    /**
     * These are unchecked, so they travel from deep inside screen or dialog code up to
     * newFlowWorker without throws clauses: ExitSignal ends the worker and RestartSignal reruns
     * the flow.
     */
    public static class ExitSignal extends RuntimeException {}
    public static class RestartSignal extends RuntimeException {}

    /**
     * felica and fsc are assigned by service-connection callbacks on the main thread and read by
     * the worker; each has its own lock, used with wait/notify so getFelica and getFsc can block
     * briefly until the binder arrives.
     */
    private static Felica felica = null;
    private static Object felicaLock = new Object();
    private static FSC fsc = null;
    private static Object fscLock = new Object();
    /**
     * The single flow worker. exitApp compares the current thread with it to decide between
     * throwing and stopping it from outside.
     */
    private static Thread workThread = null;
    private static FrameLayout rootLayout = null;
    private ServiceConnection felicaConnection = null;
    private ServiceConnection fscConnection = null;
    /**
     * Set by onPause and cleared only by resetState at the start of each worker pass.
     */
    public static boolean paused = false;

    /**
     * Filled by BrowserHook from an incoming URL. A non-empty value changes what startApp and
     * checkVersions show. It is cleared by exitApp, by restartApp, and by onCreate when it fails
     * isValidOptional25.
     */
    public static String tradeAuthCode = null;
    public static String startCode = "1000";

    /**
     * The current App activity, set first in onCreate. Several methods cast it to Activity, so it
     * must be set before the worker starts.
     */
    static Context context = null;

    /**
     * True only while the worker is blocked in a wait, not running code; onBackPressed reacts only
     * in that state.
     */
    private boolean isThreadWaiting() {
        return workThread != null && (
                workThread.getState() == Thread.State.WAITING
                        || workThread.getState() == Thread.State.TIMED_WAITING);
    }

    /**
     * With join true, this first polls until the worker leaves RUNNABLE. Only a worker then in
     * WAITING is interrupted and joined; in any other state it is left alone. The field is cleared
     * in every case, so a new worker can be assigned.
     */
    public static void stopThread(boolean join) {
        if (workThread != null) {
            if (join)
                waitForThread();
            if (workThread.getState() == Thread.State.WAITING) {
                workThread.interrupt();
                try {
                    workThread.join();
                } catch (InterruptedException ex) {
                }
            }
            workThread = null;
        }
    }

    /**
     * Polls every 100 ms and returns once the state is anything but RUNNABLE, including
     * TERMINATED; an interrupted sleep is ignored and polling goes on.
     */
    private static void waitForThread() {
        if (workThread != null) {
            // Wait for THREAD_STATE_RUNNABLE to be changed.
            while (workThread.getState() == Thread.State.RUNNABLE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Called at the top of every worker pass, so a restarted flow starts from cleared statics in
     * these classes, with hookActive false and paused false.
     */
    private static void resetState() {
        BrowserHook.resetHook();
        TransactionManager.clearAll();
        MessageDialog.reset();
        DisplayScreen.reset();
        InputValidator.resetStatus();
        LoginActivity.reset();
        DefinitionStore.clearAll();
        CampaignBanner.resetInstance();
        FelicaCardManager.clearCardId();
        WaonCardReader.resetReaderFlag();
        paused = false;
    }

    /**
     * Each area 0 to 6 is repaired when its file is missing or its stored version is older. Area 0
     * uses resetVersion, area 6 uses restoreFile, and the rest use resetFile. Reaching startApp
     * requires both prerequisite checks below to pass.
     */
    public static void checkEnvironment() {

        DefinitionStore.ensureFileSize(context);

        for (int i = 0; i <= 6; i++) {
            String current;
            String runtime;
            if (!DefinitionStore.hasFile(context, i)) {
                if (i == 0) {
                    DefinitionStore.resetVersion(context);
                } else if (i == 6) {
                    DefinitionStore.restoreFile(context, i);
                } else {
                    DefinitionStore.resetFile(context, i);
                }
            } else {
                // Area 0 skips the validity check. An invalid file in areas 1 to 6, area 6
                // included, goes through resetFile rather than restoreFile.
                if (i != 0 && !DefinitionStore.isValidFile(context, i)) {
                    DefinitionStore.resetFile(context, i);
                } else {
                    current = DefinitionStore.getAreaVersion(context, i);
                    runtime = DefinitionStore.readVersion(context, i);
                    // Both versions compare by the number after their first character, for example
                    // "A0123" gives 123 against "A0125" giving 125, which triggers a reset. A null
                    // or non-numeric value throws here and ends the worker.
                    int currentNum = Integer.parseInt(current.substring(1));
                    int runtimeNum = Integer.parseInt(runtime.substring(1));
                    if (currentNum < runtimeNum) {
                        if (i == 0) {
                            DefinitionStore.resetVersion(context);
                        } else if (i == 6) {
                            DefinitionStore.restoreFile(context, i);
                        } else {
                            DefinitionStore.resetFile(context, i);
                        }
                    } else {
                        // Only areas 1 to 6 that are present, valid and not older load their image
                        // index; area 0 loads nothing here.
                        if (i != 0) {
                            DefinitionStore.loadImageIndex(context, i);
                        }
                    }
                }
            }
        }
        // This status string is what startApp compares against the card-derived status and what
        // the registration loop in checkVersions waits on.
        InputValidator.status = DefinitionStore.getAppItemString("EMM_FILE_TYPE");
        // Any one of the three checks being true is enough to reset the area 0 version.
        if (DefinitionStore.checkUpdateDate(context, InputValidator.status)
                || DefinitionStore.isValidPeriod(context, InputValidator.status)
                || DefinitionStore.isRevisedIn02(context, InputValidator.status))
            DefinitionStore.resetVersion(context);

        // Below Android 12 the header banner is always shown. On 12 or later, the splash banner is
        // shown only for launches carrying extra "widget"; other launches rely on the pre-draw
        // hold set up in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            new HeaderBanner().show();
        } else if ("widget".equals(((Activity) context).getIntent().getStringExtra("extra"))) {
            new SplashBanner().show();
        }

        if (!DEBUG) {
            try {
                // On the worker, exitApp throws, so no code after a failed check runs.
                App.getContext().getPackageManager().getPackageInfo("com.felicanetworks.mfc", 0);
            } catch (PackageManager.NameNotFoundException ex) {
                new MessageDialog(16, DefinitionStore.getLabeledItem("MSG_KMMZ3G")).execute();
                exitApp();
            }
        }
        FelicaCardManager.showActivationError(context);
        // Only status 0 continues to startApp. Statuses 3 and 2 and any other value each show
        // their own dialog and exit; the breaks after exitApp are reached only when this runs off
        // the worker.
        switch (FelicaCardManager.checkOpenStatus()) {
            case 0:
                break;
            case 3:
                new MessageDialog(16, DefinitionStore.getLabeledItem("MSG_KMMZ2O")).execute();
                exitApp();
                break;
            case 2:
                new MessageDialog(16, DefinitionStore.getLabeledItem("MSG_KMMZ3E")).execute();
                exitApp();
                break;
            default:
                new MessageDialog(16, DefinitionStore.getLabeledItem("MSG_KMMZ32")).execute();
                exitApp();
                break;
        }
        startApp();
    }

    public static void startApp() {
        // Result 8002 leads to the one-time-password path and 8001 exits. Otherwise, if the status
        // flags pass, service 1 or 2 being enabled, or an all-zero card ID, leads to checkVersions
        // with registration, and any other card ID takes the definition-check path.
        int result = FelicaCardManager.checkCardStatus();
        FelicaCardManager.queryStatusDefault();
        if (8002 == result)
            processOnetimePassword();
        else if (8001 == result)
            exitApp();
        else if (!InputValidator.checkStatusFlags())
            exitApp();
        else {
            boolean serviceFlag = InputValidator.isServiceEnabledFor(1);
            boolean waonFlag = InputValidator.isServiceEnabledFor(2);
            String cardId = FelicaCardManager.cardId;

            if (serviceFlag || waonFlag) {
                checkVersions(true, false);
            } else if (!cardId.equals("0000000000000000")) {
                // statusH "01" maps to "02" and anything else to "03". If the definition status
                // differs, every definition is reset before the area versions are checked.
                String status = FelicaCardManager.statusH.equals("01") ? "02" : "03";
                if (!InputValidator.status.equals(status))
                    DefinitionStore.resetAll(App.getContext());
                // For areas 0 to 5, a version of "30000", or one whose second and third characters
                // are neither "02" nor "03", triggers one checkVersions call without registration,
                // and the loop stops. For example, "30000" matches the first test outright; a
                // version must have at least three characters.
                for (int i = 0; i <= 5; i++) {
                    String version = DefinitionStore.getAreaVersion(context, i);
                    if (version != null) {
                        String versionStatus = version.substring(1, 3);
                        if ("30000".equals(version) || (!"02".equals(versionStatus) && !"03".equals(versionStatus))) {
                            checkVersions(false, false);
                            break;
                        }
                    }
                }

                if (!InputValidator.areAllFlagsValid()) {
                    new WaonScreen("LEAVE").execute();
                } else {
                    InputValidator.handleRegistrationPrompt();
                    InputValidator.refreshPointBalance(false);
                    // Blanks the one-time-password work area with nine spaces, the same blank
                    // value processOnetimePassword tests for.
                    DefinitionStore.writeWorkArea(context, "KISHUHEN_ONETIMEPWD", "         ", 9);

                    // The campaign loop runs in every branch. showTradeResult is called only when
                    // a trade auth code is present and service 0 is not enabled.
                    if (tradeAuthCode == null || tradeAuthCode.length() == 0) {
                        new CampaignBanner().runLoop();
                    } else {
                        if (InputValidator.isServiceEnabledFor(0)) {
                            new CampaignBanner().runLoop();
                        } else {
                            InputValidator.showTradeResult(tradeAuthCode);
                            new CampaignBanner().runLoop();
                        }
                    }
                }
            } else {
                checkVersions(true, false);
            }
        }
    }

    /**
     * With register set, the registration screen repeats until the status becomes "02" or "03", and
     * then the campaign banner is shown. reboot is passed to both the request and applyAll.
     */
    public static void checkVersions(boolean register, boolean reboot) {
        if (register) {
            if (tradeAuthCode != null && tradeAuthCode.length() != 0)
                InputValidator.showErrorMessage("KMMZ57");
        }
        // A missing area version is sent as "30000", so the request always carries seven values.
        String[] versions = new String[7];
        for (int i = 0; i < 7; i++) {
            String version = DefinitionStore.getAreaVersion(context, i);
            if (version == null)
                version = "30000";
            versions[i] = version;
        }
        ConfigHolder data = new ConfigHolder();
        data.putValue("ini_ver", versions[0]);
        data.putValue("image_ver1", versions[1]);
        data.putValue("image_ver2", versions[2]);
        data.putValue("image_ver3", versions[3]);
        data.putValue("image_ver4", versions[4]);
        data.putValue("image_ver5", versions[5]);
        data.putValue("image_ver6", versions[6]);
        data.setCount(0);
        data.setReady(reboot);
        data.setVisible(false);

        // Any status other than 0 exits. On success, a null soft_ver_result or a failed definition
        // write exits. An enabled update flag runs the updater; otherwise applyAll must succeed
        // with the five image URLs.
        int status = TransactionManager.startSimpleTransaction("21110", data);
        if (status == 0) {
            Hashtable response = TransactionManager.getLastResponseData();
            String softVer = (String) response.get("soft_ver_result");
            String iniFileInfo = (String) response.get("ini_file_inf");
            String[] imgUrls = new String[5];
            for (int i = 0; i < 5; i++) {
                // For i = 2 the key read is "image3_dl_url"; only image1 to image5 are read,
                // although seven versions are sent.
                imgUrls[i] = (String) response.get("image" + (i + 1) + "_dl_url");
            }
            if (softVer == null) {
                new MessageDialog(10, DefinitionStore.getLabeledItem("MSG_KMMZ33")).execute();
                exitApp();
            } else if (iniFileInfo != null && !DefinitionStore.writeDefinition(context, iniFileInfo)) {
                new MessageDialog(10, DefinitionStore.getLabeledItem("MSG_KMMZ33")).execute();
                exitApp();
            } else if (VersionUpdater.isEnabledFlag(softVer)) {
                VersionUpdater.runUpdate();
            } else if (!VersionUpdater.applyAll(imgUrls, reboot)) {
                exitApp();
            }
        } else {
            exitApp();
        }
        // Blanked after the version exchange so a stored password is not encrypted again on the
        // next pass.
        DefinitionStore.writeWorkArea(context, "KISHUHEN_ONETIMEPWD", "         ", 9);
        if (register) {
            do {
                new RegistrationScreen("START").execute();
                DisplayScreen.exitRequested = false;
            } while (!"02".equals(InputValidator.status) && !"03".equals(InputValidator.status));
            new CampaignBanner().runLoop();
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * If fsc is still null, this waits up to 500 ms for the connection callback's notify and then
     * returns whatever is set, possibly null. Holding fscLock keeps the callback from assigning
     * and notifying between the null check and the wait. An interrupt shows the fixed error dialog
     * and exits.
     */
    public static FSC getFsc() {
        synchronized (fscLock) {
            if (fsc == null) {
                try {
                    fscLock.wait(500);
                } catch (InterruptedException ex) {
                    new MessageDialog(16, "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)").execute();
                    exitApp();
                }
            }
        }
        return fsc;
    }

    public static ServiceConnection createFscConnection() {
        // Only the first binder is kept. notify wakes a getFsc caller blocked in its timed wait.
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (fscLock) {
                    if (fsc == null) {
                        fsc = ((FSC.LocalBinder) service).getInstance();
                        fscLock.notify();
                    }
                }
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /**
     * Works like getFsc, but for the Felica binder and felicaLock.
     */
    public static Felica getFelica() {
        synchronized (felicaLock) {
            if (felica == null) {
                try {
                    felicaLock.wait(500);
                } catch (InterruptedException ex) {
                    new MessageDialog(16, "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)").execute();
                    exitApp();
                }
            }
        }
        return felica;
    }

    public static ServiceConnection createFelicaConnection() {
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (felicaLock) {
                    if (felica == null) {
                        felica = ((Felica.LocalBinder) service).getInstance();
                        felicaLock.notify();
                    }
                }
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    public static FrameLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * A non-blank stored password is encrypted with the card's container-issue and IDm bytes,
     * written to the secure store, then blanked so it is written once. Stored secure data leads to
     * the "KMG412" screen; otherwise checkVersions runs with registration.
     */
    public static void processOnetimePassword() {
        String otp = DefinitionStore.readWorkArea(context, "KISHUHEN_ONETIMEPWD");
        if (!"         ".equals(otp)) {
            byte[] encrypted = SecureFileStore.encrypt(otp, FelicaCardManager.containerIssueBytes, FelicaCardManager.idmBytes);
            SecureFileStore.writeData(encrypted);
            DefinitionStore.writeWorkArea(context, "KISHUHEN_ONETIMEPWD", "         ", 9);
        }
        if (SecureFileStore.hasData()) {
            new WaonScreen("KMG412").execute();
        } else {
            checkVersions(true, false);
        }
    }

    /**
     * Type 1 opens params[0], type 3 opens the dialer on "tel:" plus params[0], and type 2 opens
     * the update URL from the definitions; other types do nothing. Checking resolveActivity first
     * shows a dialog instead of letting startActivity fail when no app can handle the intent.
     */
    public static void openUrl(int type, String[] params) {
        switch (type) {
            case 1:
                String url = params[0];
                Uri uri = Uri.parse(url);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                if (viewIntent.resolveActivity(App.getContext().getPackageManager()) == null)
                    new MessageDialog(11, DefinitionStore.getLabeledItem("MSG_KMMZ3R")).execute();
                else
                    App.getContext().startActivity(viewIntent);
                break;
            case 3:
                String telNumber = params[0];
                uri = Uri.parse("tel:" + telNumber);
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                if (dialIntent.resolveActivity(App.getContext().getPackageManager()) == null) {
                    new MessageDialog(11, DefinitionStore.getLabeledItem("MSG_KMMZ3S")).execute();
                } else {
                    App.getContext().startActivity(dialIntent);
                }
                break;
            case 2:
                String upUrl = DefinitionStore.getAppItemString("UPDATE_URL_ANDROID");
                uri = Uri.parse(upUrl);
                Intent updateIntent = new Intent(Intent.ACTION_VIEW, uri);
                if (updateIntent.resolveActivity(App.getContext().getPackageManager()) == null)
                    new MessageDialog(11, DefinitionStore.getLabeledItem("MSG_KMMZ3T")).execute();
                else
                    App.getContext().startActivity(updateIntent);
                break;
        }
    }

    /**
     * Must be called on the worker thread; the workers of onCreate and onRestart catch
     * RestartSignal.
     */
    public static void restartApp() {
        // Cleared so the rerun flow does not act on the same trade auth code again.
        tradeAuthCode = null;
        throw new RestartSignal();
    }

    /**
     * Finishing comes first in both cases. On the worker, the throw unwinds to newFlowWorker; from
     * another thread, such as the main thread in onBackPressed, the worker is stopped without
     * waiting for it to leave RUNNABLE.
     */
    public static void exitApp() {
        tradeAuthCode = null;
        ((Activity) App.getContext()).finish();
        if (Thread.currentThread() == workThread)
            throw new ExitSignal();
        stopThread(false);
    }

    @Override
    public void onBackPressed() {
        // Presses arriving while the worker is running code are dropped. Both blocks below can act
        // on the same press.
        if (isThreadWaiting()) {
            if (DisplayScreen.activeScreen != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    String screen = DisplayScreen.activeScreen.screen;
                    // On Android 12 or later, these three screens get the system's default back
                    // behaviour, while every other screen receives the press itself.
                    if ("KMGZ00".equals(screen) || "VerUp".equals(screen) || "KMGZ08".equals(screen))
                        super.onBackPressed();
                    else
                        DisplayScreen.activeScreen.onBackPressed();
                } else {
                    DisplayScreen.activeScreen.onBackPressed();
                }
            }
            // An interactive campaign banner means the default back behaviour on Android 12 or
            // later, and exiting through exitApp on older versions.
            if (CampaignBanner.isInteractive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    super.onBackPressed();
                else
                    exitApp();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other step, since everything that follows, including the worker, reads
        // context through getContext.
        context = this;
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        // On Android 15 or later, the content view is padded by hand. For example, a status bar of
        // 80, a navigation bar of 48 and a visible keyboard of 900 give top padding 80 and bottom
        // 900; with the keyboard hidden, the bottom is 48.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View root = findViewById(android.R.id.content);
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    boolean ime = insets.isVisible(WindowInsets.Type.ime());
                    int imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    int left = view.getPaddingLeft();
                    int statusBar = insets.getSystemWindowInsetTop();
                    int right = view.getPaddingRight();
                    int navBar = insets.getSystemWindowInsetBottom();
                    DisplayScreen.setStatusBarHeight(statusBar);
                    DisplayScreen.setNavigationBarHeight(navBar);
                    if (imeBottom != 0 && ime)
                        view.setPadding(left, statusBar, right, imeBottom);
                    else
                        view.setPadding(left, statusBar, right, navBar);
                    return insets;
                }
            });
        }

        ((Activity) App.getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Handle splash screen on Android 12+
            View content = findViewById(android.R.id.content);
            // Widget launches skip the hold because checkEnvironment shows the splash banner for
            // them.
            String showSplash = getIntent().getStringExtra("extra");
            if (!"widget".equals(showSplash)) {
                // Hold the first draw until a screen is ready
                content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Returning false cancels each frame until a campaign banner instance or
                        // an active screen exists; the listener then removes itself so later
                        // frames draw normally.
                        if (CampaignBanner.instance != null || DisplayScreen.activeScreen != null) {
                            content.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        try {
            // Seeds server time with the device clock in whole seconds; 1234567890123 ms becomes
            // "1234567890".
            String serverTime = Long.toString(System.currentTimeMillis() / 1000L);
            InputValidator.setServerTime(serverTime);
            if (!InputValidator.isValidOptional25(tradeAuthCode))
                tradeAuthCode = null;
            // Nulled before binding so getFelica and getFsc wait for the new binders rather than
            // returning ones from an earlier instance.
            felica = null;
            felicaConnection = createFelicaConnection();
            Intent felicaIntent = new Intent(this, Felica.class);
            this.bindService(felicaIntent, felicaConnection, BIND_AUTO_CREATE);
            fsc = null;
            fscConnection = createFscConnection();
            Intent fscIntent = new Intent(context, FSC.class);
            this.bindService(fscIntent, fscConnection, BIND_AUTO_CREATE);
            // Any previous worker is stopped first, so only one flow runs at a time.
            stopThread(true);
            workThread = newFlowWorker();

            workThread.start();
        } catch (Exception ex) {
            // On failure the dialog is shown from the main thread and no worker is started.
            new MessageDialog(16, "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)").execute();
        }
    }

    public void onDestroy() {
        // Both connections are unbound and their fields nulled, so any later getFelica or getFsc
        // call waits and may return null.
        FelicaCardManager.releaseFelica();

        unbindService(fscConnection);
        fsc = null;
        unbindService(felicaConnection);
        felica = null;
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // Only the balance screen needs stopping on pause: its worker is cancelled and NFC reader
        // mode is stopped.
        paused = true;
        if (DisplayScreen.activeScreen instanceof WaonBalanceScreen) {
            WaonBalanceScreen screen = (WaonBalanceScreen) DisplayScreen.activeScreen;
            screen.cancelWorker();
            WaonCardReader.stopReaderMode();
        }
    }

    protected void onRestart() {
        super.onRestart();
        // The flow restarts only after BrowserHook has started this activity, so a returning
        // callback's trade auth code is used. resetState in the new worker clears hookActive
        // again.
        if (BrowserHook.hookActive) {
            stopThread(true);
            workThread = newFlowWorker();
            workThread.start();
        }
    }

    /** A worker that runs the flow, and runs it again from the start after a RestartSignal. */
    private Thread newFlowWorker() {
        return new Thread(new Runnable() {
            public void run() {
                // A normal return or ExitSignal ends the thread. Any other exception escapes the
                // loop and ends it uncaught.
                while (true) {
                    try {
                        resetState();
                        DisplayScreen.initScreenSize();
                        checkEnvironment();
                        return;
                    } catch (App.ExitSignal exit) {
                        return;
                    } catch (App.RestartSignal restart) {
                        // Felica is released before the next pass, whose resetState and
                        // checkEnvironment start the flow over.
                        FelicaCardManager.releaseFelica();
                    }
                }
            }
        });
    }
}
