/*
 * Drives the menu screen: it builds a view tree of header, balance frame, a two-row grid of image
 * tiles, a scrolling telop and a link, then loops showing it and launching the scene for whichever
 * widget is clicked. The constructor loads the bitmaps, builds the layout and starts a background
 * fetch whose result feeds the telop. runLoop holds the object's monitor and blocks in wait(); the
 * click handler takes the same monitor, records the clicked widget's tag, and calls notify(). The
 * static state field gates clicks: 1 while waiting, and 3 then 4 while a selection is handled, so
 * clicks arriving meanwhile are dropped.
 */
package waon.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.auth.AuthStep;
import app.auth.PointScreen;
import app.auth.TelopView;
import app.auth.WaonBalanceScreen;
import app.auth.WaonScreen;

import app.core.CardInfo;
import app.core.DefinitionStore;
import app.core.DisplayScreen;
import app.core.FelicaCardManager;
import app.core.InputValidator;
import app.core.MessageDialog;
import app.core.TransactionManager;

/**
 * Menu screen with the campaign tiles, the balance counters and the campaign telop.
 */
public class CampaignBanner {
    /**
     * Assigned by the constructor and cleared by resetInstance; holds the most recently built
     * banner.
     */
    public static CampaignBanner instance;
    /**
     * Rendered into pointDigits with a leading "P"; setPointBalance stores "-" instead of null.
     */
    private static String pointBalance;

    /**
     * The tiles upon which images are drawn.
     */
    private ImageView tiles[][];
    /**
     * Tag per grid cell, row by row; tags 1 to 5 also index campaignBitmaps, and tag 0 marks the
     * cell that shows the animation and gets no click listener.
     */
    private static final int tileInfo[][] = {{1, 2, 3}, {5, 4, 0}};
    private LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    LinearLayout rootLayout;
    private LinearLayout balanceDigits;
    private LinearLayout pointDigits;
    private LinearLayout pointTotalDigits;
    private FrameLayout frameLayout;
    private ImageView frameImage;
    private ImageView leftCenterImage;
    private ImageView bottomLeftImage;
    private ImageView headerImage;
    private ImageView footerImage;
    private TelopView telopView;
    private TextView linkText;
    AnimationDrawable animation = null;
    /**
     * When set, the loop launches the next scene without showing the menu first.
     */
    private boolean relaunchRequested;
    /**
     * Static, so resetInstance and the static isInteractive see the value every instance writes: 0
     * after construction or reset, 1 while waiting for a click, 3 during click handling, 4 once a
     * tag is chosen.
     */
    private static int state = 0;
    private int selectedTag = 0;
    /**
     * Index 0 is the balance shown with a backslash prefix; index 1 is the point total shown with
     * a "P" prefix.
     */
    private int counters[] = {0, 0};
    private final View.OnClickListener onClickListener = new TileClickListener();
    private final Context context = App.getContext();
    /**
     * Filled by loadBitmapGroup(5) in campaignImageNames order; index 0 sizes every tile, and
     * indexes 1 to 5 are drawn on the tiles with those tags.
     */
    private static ArrayList campaignBitmaps;
    private static Bitmap headerBitmap;
    private static Bitmap frameBitmap;
    private static Bitmap footerBitmap;
    /**
     * Indexes 0 to 9 hold the digit images, 10 the comma, 11 the backslash, 12 "P" and 13 "-",
     * matching the mapping in renderDigits.
     */
    private static Bitmap digitBitmaps[];
    private static final String campaignImageNames[] = {"KDFTC1", "KDFTLB", "KDFTDB", "KDFTJ6", "KDFTMC", "KDFTKC"};
    private static final String animationFrameNames[] = {"KDFE12", "KDFE13"};
    /**
     * With two name groups and 200 ms per frame, the animation has 20 frames and repeats every 4
     * seconds.
     */
    private static int framesPerGroup = 10;
    private static final RelativeLayout.LayoutParams topRuleParams;
    private static final RelativeLayout.LayoutParams bottomRuleParams;
    private static final RelativeLayout.LayoutParams centerRuleParams;

    static {
        topRuleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomRuleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerRuleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topRuleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bottomRuleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        centerRuleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * Forwards clicks to the banner unless a selection is already being handled.
     */
    private class TileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // A quick filter on the UI thread; onTileClicked checks the state again while holding
            // the monitor.
            if (state != 3 && state != 4) {
                CampaignBanner.this.onTileClicked(view);
            }
        }
    }

    /**
     * Constructs {@code CampaignBanner} objects.
     */
    public CampaignBanner() {
        // Only statuses "02" and "03" are handled; layout, counters, animation frames and scene
        // choice all branch on them, so any other status reports a fatal error.
        if (!("02".equals(InputValidator.status) || "03".equals(InputValidator.status))) {
            InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        }
        MessageDialog.pendingCode = "";
        instance = this;
        state = 0;
        relaunchRequested = false;
        campaignBitmaps = new ArrayList();
        digitBitmaps = new Bitmap[14];
        // The bitmaps must be loaded before buildLayout, because its runnable reads the sizes of
        // the header, frame, footer and first campaign bitmaps.
        loadAllResources();
        buildLayout();
        // The fetched titles are written into telopView and sized to rootLayout, which buildLayout
        // creates.
        fetchCampaignInfo();
    }

    /**
     * Removes images from memory.
     * @param type A code representing the images to remove.
     */
    private static void recycleBitmaps(int type) {
        // Recycled bitmaps cannot be drawn again, so a group is freed only just before
        // loadBitmapGroup replaces it; type 5 frees the campaign list and the header, frame and
        // footer, type 6 frees the digits, and any other type frees nothing.
        int i = 0;
        switch (type) {
            case 5:
                while (i < campaignBitmaps.size()) {
                    if (!((Bitmap) campaignBitmaps.get(i)).isRecycled()) {
                        ((Bitmap) campaignBitmaps.get(i)).recycle();
                    }
                    i++;
                }
                if (headerBitmap != null && !headerBitmap.isRecycled()) {
                    headerBitmap.recycle();
                }
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    frameBitmap.recycle();
                }
                if (footerBitmap == null || footerBitmap.isRecycled()) {
                    return;
                }
                footerBitmap.recycle();
                return;
            case 6:
                while (i < digitBitmaps.length) {
                    if (digitBitmaps[i] != null) {
                        if (!digitBitmaps[i].isRecycled()) {
                            digitBitmaps[i].recycle();
                        }
                    }
                    i++;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clears the static state so a later banner starts at state 0 with no instance left from
     * before.
     */
    public static void resetInstance() {
        instance = null;
        state = 0;
    }

    /**
     * Starts the scene belonging to the selected tile.
     */
    private void launchNextScene() {
        // Tag 5 always launches; for every other tag, a FeliCa status of 8001 returns without
        // starting a scene, and runLoop then shows the menu again.
        if (selectedTag != 5 && FelicaCardManager.queryStatusDefault() == 8001) {
            return;
        }

        // Set the scene.
        switch (selectedTag) {
            // Tags 1 to 5 come from the grid, tag 7 from the link text and tag 8 from the telop;
            // tag 0 never reaches here because that tile has no listener.
            case 1:
                new AuthStep("START").execute();
                break;

            case 2:
                new WaonScreen("START").execute();
                break;

            case 3:
                // In status "03" this tile opens a URL from the definitions and returns at once,
                // skipping the status query after the switch.
                if ("03".equals(InputValidator.status)) {
                    InputValidator.canInvokeApp(DefinitionStore.getAppItemString("JAL_MOBILE_SITE_URL"));
                    return;
                }
                if ("02".equals(InputValidator.status)) {
                    new PointScreen("START").execute();
                    break;
                }
                InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
                break;

            case 4:
                new WaonBalanceScreen("KMGZ12").execute();
                break;

            case 5:
                new WaonBalanceScreen("START").execute();
                break;

            case 7:
                // Set before the screen starts; runLoop clears it to "" at the top of every pass.
                MessageDialog.pendingCode = "KDFBZ4";
                new WaonScreen("KMG410").execute();
                break;

            case 8:
                new WaonScreen("KMGX00").execute();
                break;

            default:
                break;
        }

        FelicaCardManager.queryStatusDefault();
    }

    /**
     * Builds the animation that is shown on the animated tile.
     */
    private void buildAnimation() {

        // Free memory
        if (animation != null) {
            // fillTiles runs on every pass of runLoop, so the previous animation's frame bitmaps
            // are recycled here before a new set is loaded.
            for (int i = 0; i < animation.getNumberOfFrames(); i++) {
                Bitmap bitmap = ((BitmapDrawable) animation.getFrame(i)).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        // Create a new animation.
        animation = new AnimationDrawable();

        // Name the animation frames.
        for (int i = 0; i < animationFrameNames.length; i++) {
            for (int j = 0; j < framesPerGroup; j++) {
                String frameName;
                // Each name gets a two-digit frame number, 00 to 09; statuses other than "02" load
                // the suffixed variant of the same frame.
                frameName = "02".equals(InputValidator.status) ? String.format(animationFrameNames[i] + "%02d", j) :
                        // Frames with the "_jal" suffix are used when the status is not 02.
                        String.format(animationFrameNames[i] + "%02d_jal", j);
                animation.addFrame(new BitmapDrawable(App.getContext().getResources(), DefinitionStore.loadBitmap(context, frameName)),
                        200);
            }
        }
        // Loops without end; showOnScreen starts it once the tile holds it as background.
        animation.setOneShot(false);
    }

    /**
     * Updates the balance and point counters.
     */
    private void updateCounters() {
        // For example, a balance of 12345 gives "\12,345" if formatWithCommas adds thousands
        // separators; renderDigits draws each character as an image.
        renderDigits(balanceDigits, "\\" + InputValidator.formatWithCommas("" + counters[0]));
        // Status "03" shows only the balance; its layout has no pointDigits view, so only the
        // point total needs hiding.
        if ("03".equals(InputValidator.status)) {
            pointTotalDigits.setVisibility(View.GONE);
            return;
        }
        pointTotalDigits.setVisibility(View.VISIBLE);
        pointDigits.setVisibility(View.VISIBLE);
        renderDigits(pointDigits, "P" + InputValidator.formatWithCommas(pointBalance));
        renderDigits(pointTotalDigits, "P" + InputValidator.formatWithCommas("" + counters[1]));
    }

    /**
     * Loads all resources for installation in memory.
     */
    private void loadAllResources() {
        // Only codes 5 and 6 load bitmaps in loadBitmapGroup; the others load nothing.
        int[] indexesToLoad = {5, 4, 1, 6};
        for (int index : indexesToLoad) {
            loadBitmapGroup(index);
        }
    }

    /**
     * Returns whether the state is 1 or 3.
     * @return Boolean.
     */
    public static boolean isInteractive() {
        // True while waiting for a click (1) and during click handling (3), but false once a tag
        // has been chosen (4).
        return state == 1 || state == 3;
    }

    /**
     * Builds the display, collects the widgets and images.
     */
    private void buildLayout() {
        DisplayScreen.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                // Display heights of the header, frame and footer images at full screen width
                int screenWidth = DisplayScreen.getScreenWidth();
                // Scales each strip to full screen width with the aspect kept, in integer math: a
                // 640x100 header on a 1080-pixel screen gets 100*1080/640 = 168 pixels.
                int headerHeight = headerBitmap.getHeight() * screenWidth / headerBitmap.getWidth();
                int frameWidth = DisplayScreen.getScreenWidth();
                int frameHeight = frameBitmap.getHeight() * frameWidth / frameBitmap.getWidth();
                int footerWidth = DisplayScreen.getScreenWidth();
                int footerHeight = footerBitmap.getHeight() * footerWidth / footerBitmap.getWidth();

                rootLayout = new LinearLayout(context);
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                rootLayout.setBackgroundColor(Color.rgb(0x7c, 0xce, 0xf5));

                LinearLayout tileArea = new LinearLayout(context);
                tileArea.setOrientation(LinearLayout.VERTICAL);
                LinearLayout upperRow = new LinearLayout(context);
                upperRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout lowerRow = new LinearLayout(context);
                lowerRow.setOrientation(LinearLayout.HORIZONTAL);

                int tileInfoNRows = tileInfo.length;
                int tileInfoNCols = tileInfo[0].length;
                tiles = new ImageView[tileInfoNRows][tileInfoNCols];
                for (int row = 0; row < tileInfoNRows; row++) {
                    for (int col = 0; col < tileInfoNCols; col++) {
                        tiles[row][col] = new ImageView(context);
                        // The tag is the value onTileClicked reads into selectedTag, so it must
                        // equal the scene code used by launchNextScene.
                        tiles[row][col].setTag(Integer.valueOf(tileInfo[row][col]));
                        tiles[row][col].setFocusable(false);
                    }
                }

                double frameHeightD = frameHeight;
                // The digit rows are padded by a share of the frame height: for a 337-pixel frame
                // this gives 8 pixels, and status "03" gives 92 (27.5%).
                int padding = (int) (0.025000000000000022 * frameHeightD);
                if ("03".equals(InputValidator.status)) {
                    padding = (int) (frameHeightD * 0.275);
                }

                frameLayout = new FrameLayout(context);
                balanceDigits = new LinearLayout(context);
                balanceDigits.setOrientation(LinearLayout.HORIZONTAL);
                pointDigits = new LinearLayout(context);
                pointDigits.setOrientation(LinearLayout.HORIZONTAL);
                pointTotalDigits = new LinearLayout(context);
                pointTotalDigits.setOrientation(LinearLayout.HORIZONTAL);
                frameImage = new ImageView(context);
                leftCenterImage = new ImageView(context);
                bottomLeftImage = new ImageView(context);
                frameLayout.addView(frameImage, new FrameLayout.LayoutParams(frameWidth,
                        frameHeight, Gravity.TOP | Gravity.LEFT));
                frameLayout.addView(balanceDigits, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.RIGHT | Gravity.TOP));
                // Status "02" adds the left image and the point row in the middle; otherwise only
                // the balance, top right, and the point total, bottom right, sit on the frame.
                if ("02".equals(InputValidator.status)) {
                    frameLayout.addView(leftCenterImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.LEFT | Gravity.CENTER_VERTICAL));
                    frameLayout.addView(pointDigits, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.RIGHT | Gravity.CENTER_VERTICAL));
                    balanceDigits.setPadding(0, padding, 5, padding);
                    pointDigits.setPadding(0, 0, 5, 0);
                    pointTotalDigits.setPadding(0, padding, 5, padding);
                } else {
                    balanceDigits.setPadding(0, padding, 5, 0);
                    pointTotalDigits.setPadding(0, 0, 5, padding);
                }
                frameLayout.addView(bottomLeftImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.LEFT | Gravity.BOTTOM));
                frameLayout.addView(pointTotalDigits, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.RIGHT | Gravity.BOTTOM));

                LinearLayout headerArea = new LinearLayout(context);
                headerArea.setOrientation(LinearLayout.VERTICAL);
                // These ids are the anchors for the RULE_BELOW and RULE_ABOVE rules on the centre
                // area further down.
                headerArea.setId(100);

                headerImage = new ImageView(context);
                headerArea.addView(headerImage, new LinearLayout.LayoutParams(screenWidth, headerHeight));
                headerArea.addView(frameLayout, matchWidthParams);

                telopView = new TelopView(context);
                telopView.setTextColor(Color.YELLOW);
                telopView.setTag(Integer.valueOf(8));
                telopView.setFocusable(false);
                FrameLayout footerFrame = new FrameLayout(context);
                footerImage = new ImageView(context);
                footerFrame.addView(footerImage, new FrameLayout.LayoutParams(footerWidth,
                        footerHeight, Gravity.TOP | Gravity.LEFT));
                footerFrame.addView(telopView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));

                LinearLayout linkRow = new LinearLayout(context);
                linkRow.setOrientation(LinearLayout.HORIZONTAL);
                linkRow.setPadding(0, 0, 0, 5);
                linkRow.setGravity(Gravity.CENTER);

                TextView linkLabel = new TextView(context);
                linkLabel.setText("機種変更をお考えの方は");
                linkLabel.setTextColor(Color.RED);
                linkLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
                linkRow.addView(linkLabel, wrapParams);

                linkText = new TextView(context);
                linkText.setText(Html.fromHtml("<u>こちら</u>", 0));
                linkText.setTextColor(Color.RED);
                linkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
                linkText.setClickable(true);
                linkText.setTag(Integer.valueOf(7));
                linkText.setFocusable(false);
                linkRow.addView(linkText, wrapParams);

                LinearLayout footerArea = new LinearLayout(context);
                footerArea.setId(101);
                footerArea.setOrientation(LinearLayout.VERTICAL);
                footerArea.addView(linkRow, matchWidthParams);
                footerArea.addView(footerFrame);

                ViewGroup screenLayout = new RelativeLayout(context);

                screenLayout.addView(headerArea, topRuleParams);
                screenLayout.addView(footerArea, bottomRuleParams);

                ViewGroup centerLayout = new RelativeLayout(context);

                // Between the header (id 100) and the footer (id 101)
                RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The tile area fills the space between header and footer and is centred in it.
                centerParams.addRule(RelativeLayout.BELOW, 100);
                centerParams.addRule(RelativeLayout.ABOVE, 101);
                screenLayout.addView(centerLayout, centerParams);

                centerLayout.addView(tileArea, centerRuleParams);
                rootLayout.addView(screenLayout, matchParams);

                Bitmap firstBitmap = (Bitmap) campaignBitmaps.get(0);
                // Every tile takes a third of the screen width, with its height from the first
                // campaign bitmap's ratio: 1080 pixels gives 360 wide, and a 200x150 image gives
                // 270 high.
                int tileWidth = DisplayScreen.getScreenWidth() / tileInfo[0].length;
                int tileHeight = firstBitmap.getHeight() * tileWidth / firstBitmap.getWidth();
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(tileWidth, tileHeight);
                for (int row = 0; row < tileInfo.length; row++) {
                    for (int col = 0; col < tileInfo[row].length; col++) {
                        if (row == 0) {
                            upperRow.addView(tiles[row][col], tileParams);
                        }
                        if (row == 1) {
                            lowerRow.addView(tiles[row][col], tileParams);
                        }
                    }
                }
                tileArea.addView(upperRow, matchWidthParams);
                upperRow.setGravity(Gravity.CENTER);
                tileArea.addView(lowerRow, matchWidthParams);
                lowerRow.setGravity(Gravity.CENTER);
            }
        });
    }

    /**
     * Sets the clickability of the tiles.
     * @param clickable Boolean to set the clickability.
     */
    private void setTilesClickable(boolean clickable) {
        // Tiles, link and telop are switched together, so a disabled menu ignores every target;
        // the animated tile never gets a listener.
        DisplayScreen.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                int iLen = tiles.length;
                for (int i = 0; i < iLen; i++) {
                    int jLen = tiles[i].length;
                    for (int j = 0; j < jLen; j++) {
                        if (clickable) {
                            // The animated tile (tag 0) never gets a listener.
                            if (CampaignBanner.tileInfo[i][j] != 0) {
                                CampaignBanner.this.tiles[i][j].setOnClickListener(CampaignBanner.this.onClickListener);
                            }
                        } else {
                            CampaignBanner.this.tiles[i][j].setOnClickListener(null);
                        }
                    }
                }
                linkText.setOnClickListener(clickable ? onClickListener : null);
                telopView.setOnClickListener(clickable ? onClickListener : null);
            }
        });
    }

    /**
     * Fills in the banner tiles with resources.
     */
    private void fillTiles() {

        // Store dimensions of grid in local variables:
        int iLen = tileInfo.length;
        int jLen = tileInfo[0].length;

        // Tiles with tags 1 to 5 show the campaign bitmap at that index; the tag 0 tile gets a
        // fresh animation as background.
        for (int i = 0; i < iLen; i++) {
            for (int j = 0; j < jLen; j++) {

                // Do the following for every tile:
                if (tileInfo[i][j] != 0) {
                    tiles[i][j].setBackgroundColor(Color.TRANSPARENT);
                    tiles[i][j].setImageBitmap((Bitmap) campaignBitmaps.get(tileInfo[i][j]));
                } else {
                    // The tile with tag 0 shows the animation.
                    buildAnimation();
                    tiles[i][j].setBackground(animation);
                }
                tiles[i][j].setScaleType(ScaleType.FIT_XY);
            }
        }
    }

    /**
     * Sets the point value shown on the menu; {@code null} is shown as "-".
     * @param value The point value.
     */
    public static void setPointBalance(String value) {
        // A null value is shown as a hyphen, which renderDigits draws from digit image 13.
        pointBalance = (value == null) ? "-" : value;
    }

    /**
     * Fills in the banner graphics.
     */
    private void applyBitmaps() {
        // fillTiles also rebuilds the animation that showOnScreen starts afterwards.
        fillTiles();
        headerImage.setImageBitmap(headerBitmap);
        headerImage.setScaleType(ScaleType.CENTER_CROP);
        frameImage.setImageBitmap(frameBitmap);
        frameImage.setScaleType(ScaleType.CENTER_CROP);
        footerImage.setImageBitmap(footerBitmap);
        footerImage.setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Runs on the UI thread: replaces the app's root content with this menu, fills the images and
     * counters, and starts the animation, which applyBitmaps must create first.
     */
    private void showOnScreen() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Activity) context).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                App.getRootLayout().removeAllViews();
                applyBitmaps();
                updateCounters();
                App.getRootLayout().addView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                animation.start();
            }
        });
    }

    /**
     * Waits until a tile is selected, then checks whether the app was paused meanwhile.
     */
    private void waitForSelection() {
        // Called from runLoop, which holds the monitor that wait() needs; onTileClicked's notify()
        // ends the wait.
        try {
            // A held activation is released while the menu waits, and the activation error is
            // shown once a click wakes the loop.
            if (FelicaCardManager.isActivationHeld()) {
                FelicaCardManager.releaseFelica();
                wait();
                FelicaCardManager.showActivationError(App.getContext());
            } else {
                wait();
            }

            // If the app was paused meanwhile, the flag is cleared and the acquired number reset;
            // a different card then gets a message and a restart.
            if (App.paused) {
                App.paused = false;
                TransactionManager.resetAcquiredNumber();
                if (!FelicaCardManager.isSameCard(this)) {
                    (new MessageDialog(
                            17,
                            DefinitionStore.getLabeledItem("MSG_KMMZ3P")
                            )).execute();
                    App.restartApp();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the loop by raising App.ExitSignal rather than
            // returning.
            throw new App.ExitSignal();
        }
    }

    /**
     * Shows the given string in the layout as digit images.
     * @param layout The layout that receives the digit images.
     * @param text The string to show.
     */
    public void renderDigits(LinearLayout layout, String text) {
        // Characters with no image, such as letters other than "P", are skipped. For example
        // "\1,234" draws images 11, 1, 10, 2, 3 and 4.
        layout.removeAllViews();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int n = -1;
            if (c >= '0' && c <= '9') {
                n = c - '0';
            }
            if (c == ',') {
                n = 10;
            }
            if (c == '\\') {
                n = 11;
            }
            if (c == 'P') {
                n = 12;
            }
            if (c == '-') {
                n = 13;
            }
            if (n != -1) {
                ImageView imgView = new ImageView(context);
                imgView.setImageBitmap(digitBitmaps[n]);
                imgView.setScaleType(ScaleType.CENTER_CROP);
                if ("03".equals(InputValidator.status)) {
                    // The frame's display height is computed in integer math before widening; 1080
                    // wide with a 640x200 frame gives 337, so digits are 151 high, and a 20x30
                    // digit image becomes 100 wide.
                    double frameHeight = DisplayScreen.getScreenWidth() * frameBitmap.getHeight() / frameBitmap.getWidth();
                    int digitHeight = (int) (frameHeight * 0.45);
                    int digitWidth = digitHeight * digitBitmaps[n].getWidth() / digitBitmaps[n].getHeight();
                    layout.addView(imgView, new LinearLayout.LayoutParams(digitWidth, digitHeight));
                } else {
                    // Outside status "03" digits are 30% of the frame's display height, with width
                    // from each digit image's own ratio.
                    double frameHeight = DisplayScreen.getScreenWidth() * frameBitmap.getHeight() / frameBitmap.getWidth();
                    int digitHeight = (int) (frameHeight * 0.3);
                    int digitWidth = digitHeight * digitBitmaps[n].getWidth() / digitBitmaps[n].getHeight();
                    layout.addView(imgView, new LinearLayout.LayoutParams(digitWidth, digitHeight));
                }
            }
        }
    }

    /**
     * Runs the user interface.
     */
    public synchronized void runLoop() {
        // Each pass refreshes the counters, shows the menu, waits for a click and launches its
        // scene, then shows the menu again when that scene returns.
        while (true) {

            // Reset flags.
            MessageDialog.pendingCode = "";
            DisplayScreen.exitRequested = false;

            if (relaunchRequested) {
                relaunchRequested = false;
                launchNextScene();
                continue;
            }

            try {

                // An exception from the point counts sets them to 0 rather than ending the loop;
                // the balance read before stays.
                counters[0] = FelicaCardManager.balance;

                if ("02".equals(InputValidator.status)) {
                    if (InputValidator.isOnlineEnabled()) {
                        int values[] = InputValidator.computeCurrentPeriod();
                        // The point total is the sum of the first two returned counts, or 0 when
                        // online use is not enabled; in status "03" counters[1] keeps its previous value.
                        counters[1] = values[0] + values[1];
                    } else {
                        counters[1] = 0;
                    }
                }

            } catch (Exception e) {
                counters[1] = 0;
            }

            showOnScreen();

            // Set before listeners go on, so clicks are accepted only once the loop is about to
            // wait.
            state = 1;
            setTilesClickable(true);

            waitForSelection();

            launchNextScene();

        }
    }

    /**
     * Reads the campaign information in the background and shows it in the telop.
     */
    public void fetchCampaignInfo() {

        // Fetching runs on its own thread so the menu is not held up; showTelop is posted to the
        // UI thread because it changes views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List infos = TransactionManager.parseFeedItems(DefinitionStore.getAppItemString("CAMPAIGN_INFO_URL"),
                        DefinitionStore.getIntItem("CAMPAIGN_INFO_DISP_LIMIT"));

                // A nonzero feed error or result code leaves the telop unchanged.
                if (TransactionManager.feedErrorCode != 0 || TransactionManager.resultCode != 0) {
                    return;
                }

                DisplayScreen.runOnUiThreadAndWait(new Runnable() {
                    @Override
                    public void run() {
                        showTelop(infos);
                    }
                });

            }
        }).start();
    }

    /**
     * Handles a click on a tile, the link or the telop.
     * @param view The widget that causes this call.
     */
    synchronized void onTileClicked(View view) {

        // Holding the monitor makes the check and the state change atomic against other clicks and
        // against runLoop.
        if (state == 3 || state == 4) {
            return;
        }

        state = 3;

        selectedTag = (int) view.getTag();

        // A tag 3 selection in status "03" only opens a URL, so the tiles stay clickable; any
        // other selection disables them until runLoop enables them on its next pass.
        if (selectedTag != 3 || !"03".equals(InputValidator.status))
            setTilesClickable(false);

        // State 4 stays until runLoop sets 1 again, so clicks in between are dropped; notify()
        // wakes the wait in waitForSelection.
        state = 4;
        notify();
    }

    /**
     * Loads a group of bitmaps.
     * @param group The group to load.
     */
    public void loadBitmapGroup(int group) {
        // Groups 5 and 6 recycle their old bitmaps and then load new ones, so the static images
        // are replaced, not duplicated; group 1 only frees and loads nothing.
        switch (group) {
            case 1:
                recycleBitmaps(1);
                break;
            case 5:
                recycleBitmaps(5);
                for (int n = 0; n < campaignImageNames.length; n++) {
                    campaignBitmaps.add(n, DefinitionStore.loadBitmap(context, campaignImageNames[n]));
                }
                headerBitmap = DefinitionStore.loadBitmap(context, "KDFT00");
                frameBitmap = DefinitionStore.loadBitmap(context,     "KDFT03");
                footerBitmap = DefinitionStore.loadBitmap(context,     "KDFT02");
                break;
            case 6:
                recycleBitmaps(6);
                for (int n = 0; n < 14; n++) {
                    // The digit names end in the index as one uppercase hex digit, 0 to D,
                    // matching the 14 slots.
                    digitBitmaps[n] = DefinitionStore.loadBitmap(context, "KDFE6" + Integer.toString(n, 16).toUpperCase());
                }
                break;
        }
    }

    /**
     * Joins the campaign titles into the telop text and starts the telop.
     * @param feeds A list of campaign entries ({@code CardInfo}).
     */
    public void showTelop(List feeds) {
        Iterator iter = null;

        String separator = DefinitionStore.getAppItemString("CAMPAIGN_TELOP_SPACE");
        // A blank or missing separator falls back to six spaces; otherwise the configured value is
        // trimmed.
        if ((separator == null) || ("".equals(separator.trim()))) {
            separator = "      "; // Space separator
        } else {
            separator = separator.trim();
        }
        int sRatePercent = DefinitionStore.getIntItem("CAMPAIGN_TELOP_SPEED");
        int maxCount = DefinitionStore.getIntItem("CAMPAIGN_TELOP_COUNT_LIMIT");
        int maxTitleSize= DefinitionStore.getIntItem("CAMPAIGN_TELOP_CHAR_LIMIT");
        String overLengthString = DefinitionStore.getAppItemString("CAMPAIGN_TELOP_OVER_MARK");
        String joined = "";
        String text = "";
        try {
            DateFormat dateformat = TransactionManager.createDateFormat();
            for (iter = feeds.iterator(); iter.hasNext();) {
                CardInfo cardinfo = (CardInfo) iter.next();

                // Stops at the entry whose position equals the limit, so at most that many titles
                // are joined; with a limit of 3, entries 0 to 2 are shown.
                if (feeds.indexOf(cardinfo) == maxCount)
                {
                    break;
                }
                // The parse result is not used; an entry whose code fails to parse throws, and the
                // catch blanks and disables the telop.
                dateformat.parse(cardinfo.getCode());
                String title = cardinfo.getSubtitle();
                // For example, with a limit of 10 a 15-character title keeps its first 10
                // characters followed by the configured mark.
                if (title.length() > maxTitleSize) 
                {
                    title = title.substring(0, maxTitleSize) + overLengthString;
                }
                joined += title + separator;
            }

            // Drops the last separator. With no entries the index is -1 and substring throws, so
            // an empty feed ends with a blank, disabled telop.
            text = joined.substring(0, joined.lastIndexOf(separator));
        } catch (Exception exception) {

            telopView.setText("");
            telopView.setEnabled(false);
            return;
        }
        telopView.setText(text);
        telopView.setSpeedRate(sRatePercent);
        // The telop is given at least the menu's width before scrolling starts; it is enabled only
        // when there is text, which makes it clickable as tag 8.
        telopView.setMinWidth(rootLayout.getWidth());
        telopView.startScroll();
        telopView.setEnabled(text.length() != 0);
    }

}
