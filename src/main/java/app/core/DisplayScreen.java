/*
 * Base class for screens: a subclass adds views from an application thread, then calls execute,
 * which shows the screen and loops on user input. Each add method builds its views on the UI
 * thread through runOnUiThreadAndWait and hands the view's height in dp back through lastHeight.
 * addRow and registerView place views in rows inside bodyLayout, using rowWidth and rowBottom, the
 * previous view's right and bottom edges in pixels. Views given an id go into idViews and are
 * chained for focus. execute builds the layout once, then alternates between showScreen and
 * waitForInput, which blocks on this object's monitor until onKeySelect, requestBack or
 * requestExit calls notify; the selected id is then passed to onIdle. Widths come from the static
 * screenWidth, which is zero until initScreenSize has run.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.ColorResIds;
import app.auth.DrawableResIds;
import waon.app.App;

/**
 * UI表示の基底クラス。
 *
 * <p>各画面は本クラスを継承して画面要素を追加し、{@link #execute()} でイベントループを実行します。
 *
 * <h3>基本的な画面作成パターン</h3>
 * <pre>
 * public class MyScreen extends DisplayScreen {
 *     public MyScreen() {
 *         super("MyScreen");
 *     }
 *
 *     public int execute() {
 *         addLabel("こんにちは", 1, 300, 20);
 *         addButton(1, "ボタン", 300, 20);
 *         setSoftKeyLabels("戻る", "終了");
 *         return super.execute();
 *     }
 *
 *     protected void onIdle(int key) {
 *         if (key == 1) {
 *             // ボタンが押された
 *         }
 *     }
 * }
 * </pre>
 *
 * <h3>スレッドモデル</h3>
 * {@link #execute()} はアプリケーションスレッド上でブロックし、
 * UIイベント（タップ等）は {@link #onKeySelect(int)} でUIスレッドから通知されます。
 * {@code wait/notify} で2つのスレッド間を同期しています。
 *
 * <h3>レイアウト構造</h3>
 * <ul>
 *   <li>{@code rootLayout} — 画面全体のルート</li>
 *   <li>{@code headerLayout} — ヘッダー領域（画像スロット用）</li>
 *   <li>{@code bodyLayout} — スクロール可能なコンテンツ領域</li>
 *   <li>{@code footerLayout} — フッター領域（固定ボタン用）</li>
 * </ul>
 *
 * @see #onIdle(int)
 * @see waon.app.App
 */
public abstract class DisplayScreen {

	/** 画面幅（ピクセル）。{@link #initScreenSize()} で初期化 */
	private static int screenWidth, screenHeight;

	/** ステータスバーの高さ（ピクセル） */
	private static int statusBarHeight;

	/** ナビゲーションバーの高さ（ピクセル） */
	private static int navigationBarHeight;

	/** 画面終了リクエストフラグ */
	public static boolean exitRequested;

	/** 現在アクティブな画面（null=非アクティブ） */
	public static DisplayScreen activeScreen;

	/**
	 * Density used to convert the dp arguments of the add methods to pixels, and the measured
	 * pixel heights back to dp; read once, when the screen object is created.
	 */
	DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();

	/** 現在フォーカスされているViewのID */
	protected int focusId = 0;

	/** 直前に登録したViewの右端（ピクセル） */
	private int rowWidth = getContentWidth();

	/** 直前に登録したViewの下端（ピクセル） */
	private int rowBottom = 0;

	/** ID→Viewのマップ（フォーカス移動用） */
	Map idViews = new HashMap();
	/** 登録したViewのリスト */
	List views = new ArrayList();
	/** ソフトキーのラベル（[0]=左キー, [1]=右キー） */
	private String softKeys[] = { "", "" };

	/**
	 * The input field created by addInputWithImage; the image grid's click listener and
	 * addImageGrid write to it, so addInputWithImage has to run before addImageGrid.
	 */
	TextView inputView = null;
	/**
	 * selectedImages and selectedTexts are kept in step: a grid tap appends to both and a tap on
	 * the input image removes the last entry of both, so index i in one list matches index i in
	 * the other. The grid listener caps both at four entries.
	 */
	List<Bitmap> selectedImages = new ArrayList<Bitmap>();
	List<String> selectedTexts = new ArrayList<String>();

	/** 画面名（ログ出力用） */
	public String screen;

	/**
	 * Written inside the UI-thread runnables and read by the add methods after runOnUiThreadAndWait
	 * returns, which is how a height gets back to the calling thread.
	 */
	int lastHeight;
	/** 戻るリクエストフラグ */
	private boolean backRequested;

	/** テキスト幅測定の結果（ピクセル） */
	private int measuredWidth;

	// ---- レイアウト定数 ----

	/** 全幅・全高の LayoutParams */
	private static final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	/** 全幅・ラップ高さの LayoutParams */
	private static final ViewGroup.LayoutParams matchWrapParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/** 内容サイズの LayoutParams */
	private static final ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	// RelativeLayout用配置パラメータ
	private static final RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(matchWrapParams);
	static {
		// These params objects are static and shared; topParams is used both for bodyLayout and
		// for adding headerLayout to the root.
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	}

	private static final RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(matchWrapParams);
	static {
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}

	private static final RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(wrapParams);
	static {
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	}

	private static final RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(wrapParams);
	static {
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	/**
	 * centerParams is copied into a new RelativeLayout.LayoutParams at each use in addHalfButton
	 * and addWideButton, rather than being handed directly to several views.
	 */
	private static final RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(wrapParams);
	static {
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	/** ルートレイアウト（RelativeLayout） */
	private RelativeLayout rootLayout;

	/** ヘッダーレイアウト（画像スロット用） */
	private LinearLayout headerLayout;

	/** ボディレイアウト（スクロール可能なコンテンツ領域） */
	private LinearLayout bodyLayout;

	/** フッターレイアウト（固定ボタン用） */
	private LinearLayout footerLayout;

	/** アニメーション（アニメーションスロット用） */
	private AnimationDrawable animation;

	/** テキスト幅測定用のView */
	private TextView measureView;

	/**
	 * ヘッダー・ボディ・フッターのレイアウトを生成します。
	 *
	 * @param screen 画面名
	 */
	public DisplayScreen(String screen) {
		Logger.log("Disp.Disp screen=" + screen);
		this.screen = screen;
		// The constructor blocks until the three layouts exist on the UI thread, so add methods
		// called after it always find them. bodyLayout starts with a 5-pixel spacer, which is why
		// buildLayout tests the body height against 5.
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				headerLayout = new LinearLayout(App.getContext());
				// buildLayout's BELOW rule refers to this id to put the scroll view under the
				// header.
				headerLayout.setId(1001);
				headerLayout.setLayoutParams(matchWrapParams);
				headerLayout.setOrientation(LinearLayout.VERTICAL);
				bodyLayout = new LinearLayout(App.getContext());
				bodyLayout.setLayoutParams(topParams);
				bodyLayout.setOrientation(LinearLayout.VERTICAL);
				bodyLayout.addView(createSpacer(5));
				footerLayout = new LinearLayout(App.getContext());
				footerLayout.setLayoutParams(bottomParams);
				footerLayout.setOrientation(LinearLayout.VERTICAL);
				// With splitting off, a multi-touch gesture is not spread over two children, so
				// two buttons in the body or footer cannot both receive the same touch.
				bodyLayout.setMotionEventSplittingEnabled(false);
				footerLayout.setMotionEventSplittingEnabled(false);
			}
		});
	}

	/**
	 * Spinnerのアダプタと登録済みViewをクリアします。
	 */
	private void clearViews() {

		// Runs after the event loop ends. Only spinners registered with an id are reached, because
		// the loop walks idViews.
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				// Spinnerのアダプタをクリア
				for (View v : (Collection<View>) idViews.values()) {
					if (v instanceof Spinner) {
						((ArrayAdapter) ((Spinner) v).getAdapter()).clear();
					}
				}

				idViews.clear();
				views.clear();
			}
		});
	}

	/**
	 * 画面の静的な状態をクリアします。
	 */
	public static void reset() {
		// Clears static state that every screen shares. exitRequested must be false again, or the
		// next execute returns at once. The screen sizes go back to zero, so initScreenSize has to
		// run again before new screens are laid out.
		exitRequested = false;
		activeScreen = null;
		sharedText = "";
		screenWidth = 0;
		screenHeight = 0;
		statusBarHeight = 0;
		navigationBarHeight = 0;
	}

	/**
	 * A 1x1 focusable view with id 5000. buildLayout adds it to the root, and showScreen focuses
	 * it when focusId names no view in idViews. Its left and right focus point to itself, so
	 * horizontal moves stay on it. Setting focusId to 5000 at build time means that on first
	 * display focus goes to the anchor.
	 */
	private View createFocusAnchor() {
		View v = new TextView(App.getContext());
		v.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		v.setVisibility(View.VISIBLE);
		v.setId(5000);
		v.setNextFocusUpId(0);
		v.setNextFocusDownId(0);
		v.setNextFocusLeftId(v.getId());
		v.setNextFocusRightId(v.getId());
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		focusId = 5000;
		return v;
	}

	/**
	 * textNumber indexes InputValidator.textSizes; a number outside that array throws. The text is
	 * parsed as HTML with flag 0, so tags in it are rendered, not shown.
	 */
	private TextView createHtmlText(String text, int textNumber) {
		TextView v = new TextView(App.getContext());
		v.setTextColor(InputValidator.colorNavy);
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, InputValidator.textSizes[textNumber]);
		v.setText(Html.fromHtml(text, 0));
		return v;
	}

	/**
	 * The colour is read from redText when the view is created; addColoredText flips that flag as
	 * it walks the red tags.
	 */
	private TextView createSingleLineText(String text, int textNumber) {
		TextView v = new TextView(App.getContext());
		v.setSingleLine();
		v.setTextColor(redText ? Color.RED : InputValidator.colorNavy);
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, InputValidator.textSizes[textNumber]);
		v.setText(text);
		return v;
	}

	/**
	 * rootLayout/headerLayout/bodyLayout/footerLayout を組み立てます。
	 * <p>
	 * ヘッダーを上部に固定し、その下にボディとフッターを含むスクロール領域を配置します。
	 */

	private void buildLayout() {

		// The order matters: the body spacers are measured and added before footerLayout goes into
		// the body, and the body goes into the scroll view before the scroll view is added below
		// the header.
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				rootLayout = new RelativeLayout(App.getContext());
				rootLayout.setLayoutParams(fillParams);
				rootLayout.setBackgroundColor(Color.WHITE);
				rootLayout.addView(headerLayout, topParams);

				rootLayout.addView(createFocusAnchor());
				// A height above 5 px means something besides the initial spacer was added, so a
				// 20 px bottom gap is added only for non-empty bodies.
				if (measureHeight(bodyLayout) > 5) {
					// ボディに内容がある場合は下に余白を追加
					bodyLayout.addView(createSpacer(20));
				}

				// フッターが画面下端に来るように余白を追加
				int spacerHeight = getAvailableHeight() - measureHeight(headerLayout);
				int contentHeight = measureHeight(bodyLayout) + measureHeight(footerLayout);
				// Pushes the footer to the bottom edge when the content is short. Example:
				// available 2190, header 400, so spacerHeight is 1790; body 600 plus footer 200 is
				// 800, so a spacer of 990 is inserted. When the content is taller, no spacer is
				// added and the content scrolls.
				if (spacerHeight > contentHeight) {
					bodyLayout.addView(createSpacer(spacerHeight - contentHeight));
				}

				// The footer sits inside the scrolling body after the spacer, not fixed in the
				// root, so it scrolls with the content when the content is tall.
				bodyLayout.addView(footerLayout);

				// ここでレイアウトパラメータ設定
				Activity activity = (Activity) App.getContext();
				LayoutInflater inflater = activity.getLayoutInflater();
				// The inflated screenScroll layout is emptied before bodyLayout is added, so the
				// body is its only child.
				ScrollView scroll = (ScrollView) inflater.inflate(DrawableResIds.screenScroll, null);
				// LayoutInflater→ScrollView を初期化。読み込むXMLは screenScroll

				scroll.removeAllViews();// 既存の子ビューを全部削除
				scroll.addView(bodyLayout, fillParams);

				RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(fillParams);
				// 1001 is headerLayout's id, so the scroll area starts just under the header.
				scrollParams.addRule(RelativeLayout.BELOW, 1001);
				rootLayout.addView(scroll, scrollParams);

			}

		});// run on ui thread
	}

	/**
	 * Focus is taken before onKeySelect records the id, so the tapped view is the focused one;
	 * showScreen uses the recorded focusId to restore focus when the screen is shown again.
	 */
	private View.OnClickListener makeClickListener(final int id) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				v.requestFocusFromTouch();
				onKeySelect(id);
			}
		};
	}

	/**
	 * ステータスバーの高さをセットします。
	 */
	public static void setStatusBarHeight(int statusBarHeight) {
		// Overrides the value that initScreenSize found; getAvailableHeight subtracts it.
		DisplayScreen.statusBarHeight = statusBarHeight;
	}

	/**
	 * ナビゲーションバーの高さをセットします。
	 * @param navigationBarHeight ：高さ
	 */
	public static void setNavigationBarHeight(int navigationBarHeight) {
		DisplayScreen.navigationBarHeight = navigationBarHeight;
	}

	/**
	 * 任意の高さの空Viewを生成します。
	 *
	 */
	private View createSpacer(int height) {
		// The height is in pixels; callers pass px values such as 5, 20 or the computed bottom
		// gap.
		View v = new FrameLayout(App.getContext());
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return v;
	}

	/**
	 * 画面サイズを初期化します。
	 */
	public static void initScreenSize() {
		// 画面サイズを取得
		Rect r = ((Activity) App.getContext()).getWindowManager().getCurrentWindowMetrics().getBounds();
		// The window bounds include the system bar areas, which is why getAvailableHeight
		// subtracts both bar heights from screenHeight.
		screenWidth = r.width();
		screenHeight = r.height();

		// ステータスバー高さ（リソースがなければ暫定値）
		statusBarHeight = (int) (25 * App.getContext().getResources().getDisplayMetrics().density);// 暫定値
		// getIdentifier returns 0 when the platform has no such dimension; the 25 dp fallback then
		// stays, e.g. 68 px at density 2.75.
		int resId = App.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			statusBarHeight = App.getContext().getResources().getDimensionPixelSize(resId);
		}
		// The navigation bar height stays 0 when the platform dimension is not found.
		navigationBarHeight = 0;
		resId = App.getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resId > 0) {
			navigationBarHeight = App.getContext().getResources().getDimensionPixelSize(resId);
		}
	}

	/**
	 * テキスト幅測定。
	 * UIスレッドで測定用Viewにテキストとサイズを設定して計測し、幅（px）を返します。
	 *
	 * @param text 測定対象文字列
	 * @param size 文字サイズ番号
	 * @return 測定幅（px）
	 */
	private int measureText(final String text, final int size) {
		// One shared measureView is reused for every measurement; it is never attached to a
		// layout.
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				TextView v = getMeasureView();
				v.setText(text);
				v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, InputValidator.textSizes[size]);
				v.measure(getContentWidth(), getAvailableHeight());
				measuredWidth = v.getMeasuredWidth();
			}
		});
		// measuredWidth is a field written on the UI thread; it can be read here because
		// runOnUiThreadAndWait waits for the runnable to finish.
		return measuredWidth;
	}

	/**
	 * 画面を表示します。
	 */
	private void showScreen() {

		runOnUiThreadAndWait(new Runnable() {
			public void run() {

				// Whatever the app root held, such as the previous screen, is removed before this
				// screen's root is attached.
				App.getRootLayout().removeAllViews();// 前画面のゴミを捨てる
				App.getRootLayout().addView(rootLayout);

				// idViews has boxed Integer keys, so the int focusId is found by value. After
				// onIdle the focus returns to the view the user last selected.
				if (idViews.containsKey(focusId)) {
					((View) idViews.get(focusId)).requestFocusFromTouch();
				} else {// アンカーにフォーカス
					// The anchor is looked up by id 5000 in the attached tree, since focusId may
					// name an id that has no view.
					View anchor = App.getRootLayout().findViewById(5000);
					if (anchor != null)
						anchor.requestFocus();
				}
				// アニメーションがあればスタート
				if (animation != null)
					animation.start();
				((android.app.Activity) App.getContext()).getWindow()
						.setSoftInputMode(131088);
			}
		});

	}

	/**
	 * 行を取得します。
	 * 必要に応じて上に余白を追加し、現在の行に続けるか新しい水平LinearLayoutを作成して返します。
	 *
	 * @param width  左端位置（dp）
	 * @param height 上端位置（dp）
	 * @return 行のLinearLayout
	 */
	final LinearLayout addRow(final int width, final int height) {
		// Runs only on the UI thread, inside an add method's runnable, because it changes
		// bodyLayout. rowWidth starts at the full content width, so no first left edge can lie
		// past it and the first call always starts a new row.
		int dpWidth, dpHeight;
		LinearLayout row;

		// dpからピクセル単位に変換
		dpWidth = (int) (width * metrics.density);
		dpHeight = (int) (height * metrics.density);

		// 下端補間
		if (dpHeight > rowBottom) {
			// Fills the vertical gap below the previous view. Example: rowBottom 300 px, height
			// 200 dp at density 2 gives 400 px, so a 100 px spacer; with height 150 dp (300 px)
			// nothing is added.
			bodyLayout.addView(createSpacer(dpHeight - rowBottom));
		}

		// A left edge past the previous view's right edge continues the last body child as the
		// same row, unless a spacer was just added below it.
		if (dpWidth > rowWidth && dpHeight <= rowBottom) {
			// 直前のViewより右に置く場合は最後の行に続けて配置
			row = (LinearLayout) bodyLayout.getChildAt(bodyLayout.getChildCount() - 1);

			// 左側補間
			FrameLayout spacer = new FrameLayout(App.getContext());
			// The left spacer covers the gap from the previous view's right edge. Example:
			// rowWidth 400 px and width 250 dp at density 2 gives 500 px, so a 100 px spacer.
			spacer.setLayoutParams(new ViewGroup.LayoutParams(dpWidth - this.rowWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			spacer.setMotionEventSplittingEnabled(false);
			row.addView(spacer);

		} else {
			// 新しい行を作成
			row = new LinearLayout(App.getContext());
			row.setLayoutParams(fillParams);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setMotionEventSplittingEnabled(false);
			// A zero left edge needs no indent spacer.
			if (dpWidth != 0) {
				FrameLayout spacer = new FrameLayout(App.getContext());
				spacer.setLayoutParams(new ViewGroup.LayoutParams(dpWidth, ViewGroup.LayoutParams.MATCH_PARENT));
				row.addView(spacer);
			}
			bodyLayout.addView(row);
		}
		// 戻り値は行のLinearLayout
		return row;
	}

	/**
	 * View登録、右端/下端更新、id割り当て、フォーカス順序リンク。
	 * <p>rowWidth/rowBottomを更新し、Viewを {@code views} に登録します。
	 * id != -1の場合は {@code idViews} に登録し、
	 * フォーカス順序（UP/DOWN/LEFT/RIGHT）を自動リンクします。
	 *
	 * @return Viewの高さ（dp）
	 */
	final int registerView(int id, View v, final int width, final int height) {

		// 右端/下端を更新
		rowWidth = (int) (width * metrics.density) + measureWidth(v);
		// Both edges are in pixels: the top-left position converted from dp plus the view's
		// measured size. Example: width 20 dp at density 2 and a 300 px wide view give rowWidth
		// 340.
		rowBottom = (int) (height * metrics.density) + measureHeight(v);
		// 登録リストに追加
		views.add(v);

		// IDとフォーカス設定
		if (id != -1) {
			// Putting an id that is already present replaces the earlier view, and the key count
			// then does not grow.
			idViews.put(id, v);
			// The Android view id is the number of distinct ids registered so far, not the
			// caller's id. Up links to the previous one (the first to itself), down to the next,
			// and left and right to itself. Example: the third distinct id, say 7, gets view id 3,
			// up 2, down 4.
			int i = idViews.keySet().size();
			v.setId(i);
			v.setNextFocusUpId(i == 1 ? 1 : i - 1);
			v.setNextFocusDownId(i + 1); // 不可の場合は後で変更
			v.setNextFocusLeftId(i);
			v.setNextFocusRightId(i);
		}
		// 戻り値
		return (int) (measureHeight(v) / metrics.density);
	}

	/**
	 * 画面幅を戻します（単位=ピクセル）。
	 */

	public static int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * キー押下を待ちます。
	 */
	private void waitForInput() {

		try {
			// When FelicaCardManager reports the activation as held, it is released before
			// waiting, and showActivationError runs after waking; otherwise the wait is the same.
			if (FelicaCardManager.isActivationHeld()) {
				FelicaCardManager.releaseFelica();
				synchronized (this) {
					// activeScreen is set only while this thread waits, so onKeySelect and the
					// soft-key handlers, which check it, do nothing at other times.
					activeScreen = this;
					if (!backRequested && !exitRequested)
						wait();
					activeScreen = null;
				}
				FelicaCardManager.showActivationError(App.getContext());
			} else {
				synchronized (this) {
					// A request made by another thread before this wait is not lost.
					activeScreen = this;
					if (!backRequested && !exitRequested)
						wait();
					activeScreen = null;
				}
			}

			// After a wake-up that follows a pause, the pause flag is cleared and the acquired
			// number reset. When isSameCard is false, a message dialog is shown and the app
			// restarted.
			if (App.paused) {
				// 一時停止から復帰した場合
				App.paused = false;
				TransactionManager.resetAcquiredNumber();
				// 同じカードでない場合は再起動
				if (!FelicaCardManager.isSameCard(this)) {
					new MessageDialog(17, DefinitionStore.getLabeledItem("MSG_KMMZ3P")).execute();
					App.restartApp();
				}
			}
		} catch (InterruptedException e) {
			// An interrupted wait is turned into App.ExitSignal, so the screen loop does not go
			// on.
			throw new App.ExitSignal();
		}
	}

	/**
	 * 画像グリッドView作成。
	 * <p>グリッドの画像をクリックすると、選択画像を画像入力フィールドに追加します（最大4件）。
	 *
	 * @param images 画像（Bitmap）リスト
	 * @param texts  画像に対応するテキストリスト
	 */
	private LinearLayout createImageGridView(final List images, final List texts) {

		// Called inside addImageGrid's UI runnable. The grid goes straight into bodyLayout, not
		// through addRow, and rowWidth and rowBottom are set afterwards by registerView.
		LinearLayout linearLayout = new LinearLayout(App.getContext());

		// グリッドViewの追加
		GridView gridView = new GridView(App.getContext());
		// アダプタの作成
		final ImageGridAdapter gridAdapter = new ImageGridAdapter(App.getContext(), DrawableResIds.gridItem, images);
		gridView.setAdapter(gridAdapter);
		gridView.setSelected(false);
		gridView.setFocusable(false);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				// 選択は最大4件
				if (selectedImages.size() < 4) {
					selectedImages.add((Bitmap) images.get(pos));
					selectedTexts.add((String) texts.get(pos));

					// The whole field is rebuilt from every selection: one space per image, each
					// covered by an ImageSpan of the bitmap scaled to 72x72 px. Example: with two
					// selected, the text is two spaces with spans on [0,1) and [1,2).
					SpannableStringBuilder builder = new SpannableStringBuilder();
					for (int i = 0; i < selectedImages.size(); i++) {
						builder.append(" ");

						Bitmap bitmap = selectedImages.get(i);
						bitmap = Bitmap.createScaledBitmap(bitmap, 24 * 3, 24 * 3, true);
						ImageSpan span = new ImageSpan(App.getContext(), bitmap, ImageSpan.ALIGN_BOTTOM);
						builder.setSpan(span, builder.length() - 1, builder.length(), 0);
					}
					gridAdapter.notifyDataSetChanged();
					inputView.setText(builder);
				}

			}
		});

		// Five columns with 40 px vertical spacing, in a fixed box of screenWidth by 1000 px.
		gridView.setNumColumns(5);
		gridView.setVerticalSpacing(40);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(screenWidth, 1000);
		gridView.setLayoutParams(params);

		linearLayout.addView(gridView);

		// Bodyに追加
		bodyLayout.addView(linearLayout);

		return linearLayout;
	}

	private int getAvailableHeight() {
		// Pixels left for content. Example: 2400 minus a status bar of 80 minus a navigation bar
		// of 130 gives 2190.
		return screenHeight - statusBarHeight - navigationBarHeight;
	}

	/**
	 * With AT_MOST specs the view sizes to its content, up to the content width and the available
	 * height; the result is in pixels and stays on the view as its measured size.
	 */
	private int measureHeight(View v) {
		// 高さ測定
		v.measure(View.MeasureSpec.makeMeasureSpec(getContentWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(getAvailableHeight(), View.MeasureSpec.AT_MOST));
		return v.getMeasuredHeight();
	}

	private int measureWidth(View v) {
		// 幅測定
		v.measure(View.MeasureSpec.makeMeasureSpec(getContentWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(getAvailableHeight(), View.MeasureSpec.AT_MOST));
		return v.getMeasuredWidth();
	}

	/** コンテンツ幅（ピクセル） */
	private int getContentWidth() {
		// The whole screen width in pixels, with no side margins taken off.
		return screenWidth;
	}

	/**
	 * キーボード非表示。
	 */
	private void hideKeyboard() {

		// The root layout's window token is used, so the keyboard is hidden for whichever view has
		// it open.
		InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(App.getRootLayout().getWindowToken(), 0);
	}

	/** 測定用 */
	private TextView getMeasureView() {
		// Created lazily on first use and kept for the life of the screen.
		if (measureView == null) {

			measureView = new TextView(App.getContext());
			measureView.setLayoutParams(wrapParams);
		}
		return measureView;
	}

	/**
	 * キー押下通知。
	 * activeScreenがnullの場合は無視。
	 *
	 * @param id 押されたキーID
	 */
	private void onKeySelect(int id) {

		// Called on the UI thread from click listeners.
		Logger.log("Disp.onKeySelect focus=" + id);

		if (activeScreen != null) {
			hideKeyboard();

			// focusId is written before notify; execute passes it to onIdle once waitForInput
			// returns.
			focusId = id;
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Builds a horizontal LinearLayout of single-line TextViews, one for each piece between red
	 * tags.
	 */
	private LinearLayout addColoredText(LinearLayout linearLayout, String text, int textNumber) {

		if (linearLayout == null) {
			linearLayout = new LinearLayout(App.getContext());
		}

		// Takes this branch when an opening tag exists and either there is no closing tag or the
		// first opening tag comes before the first closing tag. Trace of "a<red>b</red>c": "a" in
		// the current colour, then redText is set and "b</red>c" recurses; "b" is drawn red,
		// redText is cleared, and "c" is drawn normally, giving three TextViews. An empty piece
		// still adds an empty TextView.
		if (text.contains("<red>") && (!text.contains("</red>") || text.indexOf("<red>") < text.indexOf("</red>"))) {
			// Recursion splits at the first tag. The text before the tag is drawn in the colour in
			// force, then the flag flips for the rest.
			TextView b = createSingleLineText(text.substring(0, text.indexOf("<red>")), textNumber);
			linearLayout.addView(b);

			// 次の断片を取得
			redText = true;
			// 5 is the length of "<red>". redText is a field, so a red span still open at the end
			// of one wrapped line stays red on the next.
			return addColoredText(linearLayout, text.substring(text.indexOf("<red>") + 5), textNumber);
		} else {
			if (text.contains("</red>")) {
				TextView b = createSingleLineText(text.substring(0, text.indexOf("</red>")), textNumber);
				linearLayout.addView(b);

				redText = false;
				// 6 is the length of "</red>".
				return addColoredText(linearLayout, text.substring(text.indexOf("</red>") + 6), textNumber);
			} else {
				TextView b = createSingleLineText(text, textNumber);
				linearLayout.addView(b);
			}
		}
		return linearLayout;
	}

	/**
	 * アニメーションの各フレームのBitmap を recycle()します。
	 *
	 * @param animation AnimationDrawable
	 */
	private void recycleFrames(AnimationDrawable animation) {
		// null means there was no previous animation.
		if (animation == null)
			return;
		if (animation.isRunning())
			animation.stop();
		// Every frame is cast to BitmapDrawable, which is how addAnimation builds them.
		for (int i = 0; i < animation.getNumberOfFrames(); i++) {
			BitmapDrawable frame = (BitmapDrawable) animation.getFrame(i);
			Bitmap bitmap = frame.getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * 任意のRunnableをUIスレッドで同期実行します。
	 *
	 * @param runnable 実行するタスク
	 */
	public static void runOnUiThreadAndWait(final Runnable runnable) {

		// runOnUiThreadAndWait makes the caller block until the runnable has finished on the UI thread.
		// The lock is held from before posting until wait(), so the UI thread's notify cannot
		// happen before the wait starts.
		final Object lock = new Object();
		synchronized (lock) {

			// On the UI thread, runOnUiThread runs the runnable at once, so its notify has already
			// happened; the thread check below skips the wait, which would otherwise never return.
			// This also lets add methods call measureTextWidthDp from inside their own UI
			// runnables.
			Activity activity = (Activity) App.getContext();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					runnable.run();

					synchronized (lock) {
						lock.notify();
					}
				}
			});

			// UIスレッドで実行時はwaitしない
			if (activity.getMainLooper().getThread() != Thread.currentThread()) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// As in waitForInput, an interruption ends the screen through App.ExitSignal.
					throw new App.ExitSignal();
				}
			}
		}
	}

	protected int addEditText(final int id, final String text, final int type, final int inputType, final int width, final int height,
			final int maxWidth, final int maxSize) {

		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup row = addRow(width, height);
				EditText v = new EditText(App.getContext());
				// maxWidth is in dp; maxSize caps the number of characters through a LengthFilter.
				v.setWidth((int) (maxWidth * metrics.density));
				v.setTextColor(InputValidator.colorNavy);
				v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				v.setText(text);
				v.setSingleLine();
				v.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });

				// 入力タイプ設定
				switch (inputType) {
				// inputType 1 is numeric: type 0 right-aligns the digits, type 1 masks them in a
				// monospace font.
				case 1:
					v.setInputType(InputType.TYPE_CLASS_NUMBER);
					if (type == 0) {
						v.setGravity(Gravity.RIGHT);
					} else if (type == 1) {
						v.setTransformationMethod(PasswordTransformationMethod.getInstance());
						v.setTypeface(Typeface.MONOSPACE);
					}
					break;
				// inputType 2 is text: type 0 uses the email variant, type 1 the password variant;
				// other types keep the default input type.
				case 2:
					if (type == 0) {
						v.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					} else if (type == 1) {
						v.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					break;
				// inputType 4 is plain text, masked in monospace when type is 1.
				case 4:
					v.setInputType(InputType.TYPE_CLASS_TEXT);
					if (type == 1) {
						v.setTransformationMethod(PasswordTransformationMethod.getInstance());
						v.setTypeface(Typeface.MONOSPACE);
					}
					break;
				// Other inputType values leave the EditText's default input type.
				default:
				}

				row.addView(v, wrapParams);
				// Registered with the caller's id, which is how getInputText and setEditText find
				// it.
				lastHeight = registerView(id, v, width, height);
			}
		});
		return lastHeight;
	}

	/**
	 * Bitmap画像1件を行に追加します。
	 *
	 * @param bitmap 画像
	 * @param width  幅（dp）
	 * @param height 高さ（dp）
	 */

	protected int addBitmap(final Bitmap bitmap, final int width, final int height) {

		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup row = addRow(width, height);

				// 画像追加
				ImageView imageView = new ImageView(App.getContext());
				imageView.setImageBitmap(bitmap);

				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				// --- Marginの設定 ---
				// LinearLayout.LayoutParamsを新しく作成
				// 幅と高さはMATCH_PARENTとしておけば、画面いっぱいに広がります
				LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				// 各辺のMarginを設定
				int leftMargin = screenWidth > 720 ? 60 : 40;
				// The margins are in pixels and depend on screenWidth: wider than 720 px gets left
				// 60 and right 50, otherwise 40 and 25; the bottom is always 100.
				int topMargin = 0;
				int rightMargin = screenWidth > 720 ? 50 : 25;
				int bottomMargin = 100;
				margin.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

				row.addView(imageView, margin); // 行に追加


				// The row, not the image, is registered, with -1, so the image gets no id or focus
				// links and rowWidth comes from the row's width.
				lastHeight = registerView(-1, row, width, height);

			}
		});

		return lastHeight;
	}

	/**
	 *
	 * ボタンを追加。
	 *
	 * @param id     ボタンID
	 * @param text   ボタンテキスト
	 * @param width  必要幅（dp）
	 * @param height 高さ（dp）
	 */

	protected int addButton(final int id, final String text, final int width, final int height) {

		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup row = addRow(width, height);

				Button b = new Button(App.getContext());
				b.setText(text);
				// matchWrapParams below makes the button span the row; left gravity keeps its
				// label at the left.
				b.setGravity(Gravity.LEFT);
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);// ボタンのテキストサイズ変更
				b.setTextColor(InputValidator.colorNavy);
				// A tap records the id and wakes execute, which passes it to onIdle.
				b.setOnClickListener(makeClickListener(id));
				row.addView(b, matchWrapParams);

				lastHeight = registerView(id, b, width, height);

			}
		});
		return lastHeight;
	}

	protected int addLinkButton(final int id, final String text, final int width, final int height) {

		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup row = addRow(width, height);

				TextView b = new TextView(App.getContext());
				// The text is inserted into HTML, so markup inside it is interpreted too; the font
				// colour of the markup takes precedence over the navy default.
				b.setText(Html.fromHtml("<font color='blue'><u>" + text + "</u></font>", 0));
				b.setGravity(Gravity.LEFT);
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);// ボタンのテキストサイズ変更
				b.setTextColor(InputValidator.colorNavy);
				b.setClickable(true);
				b.setOnClickListener(makeClickListener(id));

				row.addView(b, matchWrapParams);
				lastHeight = registerView(id, b, width, height);
			}
		});
		return lastHeight;
	}

	/**
	 * スピナーを追加。
	 * 単に、addSpinnerWithFlags() の呼び出しです。
	 *
	 * @param id        スピナーID
	 * @param displays  表示テキスト配列
	 * @param items     相当する候補アイテム値配列
	 * @param selection 選択番号
	 * @param width     必要幅（dp）
	 * @param height    必要高さ（dp）
	 * @param minWidth  必要最小幅（dp）
	 */
	protected int addSpinner(final int id, final String[] displays, final String[] items, final int selection, final int width,
			final int height, final int minWidth) {
		// An all-false flag array with dependent 0, so SpinnerSelectListener returns without
		// touching any view.
		boolean[] enabledFlags = new boolean[displays.length];
		return addSpinnerWithFlags(id, displays, items, selection, width, height, minWidth, enabledFlags, 0);
	}

	/**
	 * 依存フィールドの表示フラグ付きでスピナーを追加。
	 *
	 * @param id          スピナーID
	 * @param displays    表示テキスト配列
	 * @param items       相当する候補アイテム値配列
	 * @param selection   選択番号
	 * @param width       必要幅（dp）
	 * @param height      必要高さ（dp）
	 * @param minWidth    必要最小幅（dp）
	 * @param enabledFlags 選択項目ごとの依存フィールド表示フラグ
	 * @param dependent   依存フィールド数
	 */
	protected int addSpinnerWithFlags(final int id, final String[] displays, final String[] items, final int selection, final int width,
			final int height, final int minWidth, final boolean[] enabledFlags, final int dependent) {
		// Without descriptions, the dropdown shows the labels.
		return addSpinnerFull(id, displays, items, null, selection, width, height, minWidth, enabledFlags, dependent);
	}

	/**
	 * ドロップダウン用の表示テキストを指定してスピナーを追加。
	 *
	 * @param id           スピナーID
	 * @param displays     表示テキスト配列
	 * @param items        相当する候補アイテム値配列
	 * @param descriptions ドロップダウン表示テキスト配列（null可）
	 * @param selection    選択番号
	 * @param width        必要幅（dp）
	 * @param height       必要高さ（dp）
	 * @param minWidth     必要最小幅（dp）
	 * @param enabledFlags 選択項目ごとの依存フィールド表示フラグ
	 * @param dependent    依存フィールド数
	 */
	protected int addSpinnerFull(final int id, final String[] displays, final String[] items, final String[] descriptions,
			final int selection, final int width, final int height, final int minWidth, final boolean[] enabledFlags, final int dependent) {
		// SpinnerBuilder runs on the UI thread and writes lastHeight before this call returns.
		runOnUiThreadAndWait(new SpinnerBuilder(this, width, height, displays, items, descriptions, selection, dependent, enabledFlags, minWidth, id));
		return lastHeight;
	}

	/**
	 * フッタボタンを追加。
	 * footerLayoutにボタンを追加します。
	 *
	 * @param id          ボタンID
	 * @param text        表示テキスト
	 * @param extraParam1 未使用
	 * @param extraParam2 未使用
	 */
	protected int addFooterButton(final int id, final String text, String extraParam1, String extraParam2) {
		// The text is loaded on the calling thread before the UI work is posted.
		final String buttonText = DefinitionStore.loadDecodedText(App.getContext(), text);

		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				Button b = new Button(App.getContext());
				b.setText(buttonText);
				b.setTextColor(InputValidator.colorNavy);
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);// ボタンのテキストサイズ変更
				b.setGravity(Gravity.LEFT);
				b.setOnClickListener(makeClickListener(id));

				// footerLayout is placed at the end of the body by buildLayout.
				footerLayout.addView(b, matchWrapParams);
				// Registered at (0,0), so rowWidth and rowBottom become the button's size from the
				// origin, which affects where the next addRow call puts its view.
				lastHeight = registerView(id, b, 0, 0);
			}
		});
		return lastHeight;
	}

	protected int addHalfButton(final int id, final String text, String extraParam1, String extraParam2, final int width,
			final int height) {
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				// The row starts at the left edge whatever width is; width is only used by
				// registerView.
				ViewGroup row = addRow(0, height);

				RelativeLayout holder = new RelativeLayout(App.getContext());
				holder.setMotionEventSplittingEnabled(false);

				Button b = new Button(App.getContext());
				b.setText(DefinitionStore.loadDecodedText(App.getContext(), text));
				b.setTextColor(InputValidator.colorNavy);
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);// ボタンのテキストサイズ変更
				b.setGravity(Gravity.CENTER);
				// Half the content width in pixels, centred in a holder that fills the row.
				b.setWidth(getContentWidth() / 2);
				b.setOnClickListener(makeClickListener(id));
				holder.addView(b, new RelativeLayout.LayoutParams(centerParams));
				row.addView(holder, fillParams);
				lastHeight = registerView(id, b, width, height);
			}
		});
		return lastHeight;
	}

	protected int addWideButton(final int id, final String text, final int height) {
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup row = addRow(0, height);

				RelativeLayout holder = new RelativeLayout(App.getContext());

				Button b = new Button(App.getContext());
				b.setText(text);
				b.setTextColor(InputValidator.colorNavy);
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);// ボタンのテキストサイズ変更
				b.setGravity(Gravity.CENTER);
				// Four fifths of the content width, e.g. 864 px on a 1080 px screen.
				b.setWidth(getContentWidth() * 4 / 5);
				b.setOnClickListener(makeClickListener(id));
				holder.addView(b, new RelativeLayout.LayoutParams(centerParams));
				row.addView(holder, fillParams);
				lastHeight = registerView(id, b, 0, height);

			}
		});
		return lastHeight;
	}

	/**
	 * 折り返す文字列を文字サイズ番号0で追加。
	 * {@link #addWrappedTextWithWidth(String, int, int, int)} を呼び出します。
	 *
	 * @param text   表示文字列
	 * @param width  左端位置（dp）
	 * @param height 必要高さ（dp）
	 */

	protected int addWrappedText(String text, int width, int height) {

		// Size number 0 is the first entry of InputValidator.textSizes.
		return addWrappedTextWithWidth(text, 0, width, height);
	}

	/**
	 * 文字列を画面幅で折り返して追加します。
	 * 「&lt;red&gt;」で赤字に切り替え、「&lt;/red&gt;」で赤字を解除します。
	 * 句読点や濁点が行頭に来ないように折り返します。
	 *
	 * @param text   表示文字列
	 * @param size   文字サイズ番号
	 * @param width  左端位置（dp）
	 * @param height 必要高さ（dp）
	 */
	protected int addWrappedTextWithWidth(final String text, final int size, final int width, final int height) {
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup row = addRow(width, height);

				ViewGroup holder = new RelativeLayout(App.getContext());
				row.addView(holder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

				LinearLayout lines = new LinearLayout(App.getContext());
				lines.setOrientation(LinearLayout.VERTICAL);
				RelativeLayout.LayoutParams linesParams = new RelativeLayout.LayoutParams(wrapParams);
				linesParams.addRule(RelativeLayout.CENTER_VERTICAL);
				// The wrapped lines are stacked vertically and centred vertically in a holder as
				// tall as the row.
				holder.addView(lines, linesParams);

				// 折り返し幅（dp）
				int effectiveWidth = getAvailableWidthDp() - 8 - width;

				// 折り返し処理
				String oneLine = new String();
				// The colour starts as the default for each text; within the text, addColoredText
				// carries it from one line to the next.
				redText = false;

				// Wraps at the width left of the available dp, minus 8 and the left offset: 1080
				// px at density 2.625 is 411 dp, and with width 20 that leaves 383 dp. The line is
				// measured again after each character; measureTextWidthDp runs at once here
				// because this code is already on the UI thread.
				for (int j = 0; j < text.length(); j++) {
					// A tag is copied whole and j skips its other characters, 4 for "<red>" and 5
					// for "</red>", leaving j on the tag's closing '>'.
					if (text.substring(j).startsWith("<red>")) {
						oneLine += "<red>";
						j += 4;
					} else if (text.substring(j).startsWith("</red>")) {
						oneLine += "</red>";
						j += 5;
					} else {
						oneLine += text.charAt(j);
					}
					// 计算行是否仍然合适

					String lineText = oneLine.replace("<red>", "").replace("</red>", "");

					// The width is measured without tags, so tags take up no space; a newline
					// forces a break as well.
					if (measureTextWidthDp(lineText, size) > effectiveWidth || text.charAt(j) == '\n') {

						// 若当前字符是标点或浊点

						if ("､、。ﾟﾞ".contains(String.valueOf(text.charAt(j)))) {

							// 检查前一个字符是否也是标点或浊点
							if ("､、。ﾟﾞ".contains(String.valueOf(text.charAt(j - 1)))) {

								// 连同前两个字符一起移到下一行

								LinearLayout subLine = addColoredText(null, oneLine.substring(0, oneLine.length() - 3), size);
								// When the overflowing character and the one before it are both
								// marks, the last three characters go to the next line, so the
								// line does not start with a mark. Example: "…AB、。" overflowing at
								// "。" emits "…A" and keeps "B、。".
								lines.addView(subLine, wrapParams);

								oneLine = "" + text.charAt(j - 2) + text.charAt(j - 1) + text.charAt(j);
							} else {
								// 连同前一个字符一起移到下一行
								LinearLayout subLine = addColoredText(null, oneLine.substring(0, oneLine.length() - 2), size);
								// A single mark moves with the character before it, so "…AB、"
								// emits "…A" and keeps "B、".
								lines.addView(subLine, wrapParams);
								oneLine = "" + text.charAt(j - 1) + text.charAt(j);
							}
						} else {

							// 普通字符分行

							LinearLayout subLine = addColoredText(null, oneLine.substring(0, oneLine.length() - 1), size);
							lines.addView(subLine, wrapParams);

							// An ordinary overflow carries the last character over; a newline is
							// dropped. Example: "ab\ncd" emits "ab" at the newline and goes on
							// with an empty line.
							oneLine = (text.charAt(j) == '\n') ? "" : String.valueOf(text.charAt(j));
						}
					}
				}
				// 最終行
				LinearLayout subLine = addColoredText(null, oneLine, size);
				lines.addView(subLine, wrapParams);

				// The stack of lines is registered, so rowBottom covers all the wrapped lines.
				lastHeight = registerView(-1, lines, width, height);
			}
		});
		return lastHeight;
	}

	/**
	 *
	 * 横スクロール可能なテキストを追加。
	 *
	 * @param text        表示文字列
	 * @param width       必要幅（dp）
	 * @param height      必要高さ（dp）
	 * @param scrollWidth スクロール領域の幅（dp）
	 */
	protected int addScrollText(final String text, final int width, final int height, final int scrollWidth) {
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup row = addRow(width, height);

				HorizontalScrollView scroll = new HorizontalScrollView(App.getContext());
				// The viewport is a fixed scrollWidth dp wide; longer text scrolls sideways inside
				// it.
				scroll.setLayoutParams(new ViewGroup.LayoutParams((int) (scrollWidth * metrics.density), ViewGroup.LayoutParams.WRAP_CONTENT));
				TextView b = createSingleLineText(text, 0);
				scroll.addView(b, matchWrapParams);
				row.addView(scroll);
				// The TextView, not the scroll view, is registered, so rowWidth takes the text's
				// width, capped at the content width.
				lastHeight = registerView(-1, b, width, height);
			}
		});
		return lastHeight;
	}


	protected void setEditText(final int id, String text) {
		// The text goes through the defaultText field to the UI runnable. An id whose view is not
		// an EditText is ignored.
		defaultText = text;
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				if (idViews.get(id) instanceof EditText) {
					((EditText) idViews.get(id)).setText(new String(defaultText));
				}
			}
		});
	}

	/**
	 * 表示or非表示を設定。
	 *
	 * @param id   対象ID
	 * @param vis  true=表示、false=非表示
	 */
	protected void setVisible(final int id, final boolean vis) {
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				// GONE takes the view out of the layout, unlike the INVISIBLE used by
				// SpinnerSelectListener. An id with no view throws a NullPointerException.
				View view = (View) idViews.get(id);
				view.setVisibility((vis) ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * ボタンの有効or無効を設定。
	 *
	 * @param id  対象ID
	 * @param on  true=有効、false=無効
	 */
	protected void setButtonEnabled(final int id, final boolean on) {
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				// The id must name a Button, or the cast throws. The disabled grey matches the one
				// addDisabledButton uses.
				Button b = (Button) idViews.get(id);
				b.setEnabled(on);
				b.setTextColor(on ? InputValidator.colorNavy : Color.rgb(220, 220, 220));
			}
		});
	}

	/**
	 * 依存EditTextの入力タイプを切り替えるスピナーを追加。
	 *
	 * @param id           スピナーID
	 * @param displays     表示テキスト配列
	 * @param items        相当する候補アイテム値配列
	 * @param descriptions ドロップダウン表示テキスト配列（null可）
	 * @param selection    選択番号
	 * @param width        必要幅（dp）
	 * @param height       必要高さ（dp）
	 * @param minWidth     必要最小幅（dp）
	 * @param switchFlags  依存EditTextごとの入力タイプ切替フラグ
	 * @param dependent    依存EditTextフィールド数
	 */
	protected int addValidatedSpinner(final int id, final String[] displays, final String[] items, final String[] descriptions,
			final int selection, final int width, final int height, final int minWidth, final boolean[] switchFlags, final int dependent) {
		// ValidatedSpinnerBuilder throws App.ExitSignal on the UI thread when switchFlags.length
		// differs from dependent.
		runOnUiThreadAndWait(new ValidatedSpinnerBuilder(this, switchFlags, dependent, width, height, displays, items, descriptions, selection, minWidth, id));
		return lastHeight;
	}


	/**
	 * ソフトキーのラベルを設定します。
	 *
	 * @param leftLabel  1キーのラベル
	 * @param rightLabel 2キーのラベル
	 */
	protected void setSoftKeyLabels(final String leftLabel, final String rightLabel) {
		// The labels are not drawn here; onSoftKey1, onSoftKey2 and onBackPressed only compare
		// them with fixed strings.
		softKeys[0] = leftLabel;
		softKeys[1] = rightLabel;

	}

	/**
	 * 1キー押下を処理。
	 * ラベルが「戻る」なら戻る、「ﾒﾆｭｰ」なら画面終了をリクエストします。
	 */
	protected void onSoftKey1() {
		Logger.log("Disp.eventSoft1Key");

		// Acts only while a screen waits. "戻る" requests back, "ﾒﾆｭｰ" requests exit, and any other
		// label does nothing.
		if (activeScreen != null) {
			if (softKeys[0].equals("戻る"))
				requestBack();

			if (softKeys[0].equals("ﾒﾆｭｰ"))
				requestExit();

		}
	}

	/**
	 * 2キー押下を処理。
	 * ラベルが「終了」の場合のみアプリを終了します。
	 */
	protected void onSoftKey2() {
		Logger.log("Disp.eventSoft2Key");

		// Any label other than "終了" does nothing.
		if (activeScreen != null) {
			// アプリの終了
			if (softKeys[1].equals("終了")) {
				App.exitApp();
			}
		}
	}

	/**
	 * 文字サイズ番号0でテキスト幅を測定します。
	 *
	 * @param text  測定対象文字列
	 * @return 測定幅（dp）
	 */
	public int measureTextWidth(String text) {
		// Size number 0, converted to dp.
		return measureTextWidthDp(text, 0);
	}

	/**
	 * 画面イベントループを実行します。
	 *
	 * <ol>
	 *   <li>{@link #buildLayout()} でレイアウト構築</li>
	 *   <li>{@link #showScreen()} で画面表示</li>
	 *   <li>{@link #waitForInput()} でユーザー入力待ち（ブロック）</li>
	 *   <li>選択されたキーIDで {@link #onIdle(int)} を呼び出し</li>
	 *   <li>{@code exitRequested || backRequested} になるまでループ</li>
	 *   <li>{@link #clearViews()} でクリア</li>
	 * </ol>
	 *
	 * <p>サブクラスでは {@code super.execute()} より前に画面Viewを追加し、
	 * 戻り値を透過的に {@code return super.execute()} するのが一般的です。
	 *
	 * @return 常に0
	 * @see #onIdle(int)
	 */
	public int execute() {

		Logger.log("Disp.exe screen=" + screen);

		// A request made before execute, such as requestBack, returns before anything is built.
		// exitRequested is static and is not cleared here, so after an exit request every screen
		// returns at once until reset runs.
		if (backRequested || exitRequested)
			return 0;

		// 画面初期化
		buildLayout();

		// showScreen runs on every pass, so the root is attached again and focus goes back to
		// focusId after each onIdle.
		do {
			showScreen();
			waitForInput();
			// 待機中に戻る/終了がリクエストされた場合
			if (backRequested || exitRequested) {

				break;
			}

			// onIdle runs on this application thread with the selected id; it can change views, or
			// call requestBack or requestExit to end the loop.
			onIdle(focusId);
		} while (!backRequested && !exitRequested);
		// The views are cleared only after the loop, so onIdle can still read inputs through
		// getInputText.
		clearViews();
		return 0;
	}

	/**
	 * テキスト幅をdp単位で測定します。
	 * measureTextWidth() の補助関数です。
	 *
	 * @param text  測定対象文字列
	 * @param size  文字サイズ番号
	 * @return 測定幅（dp）
	 */
	public int measureTextWidthDp(String text, int size) {
		// Pixels over density, truncated. Example: 315 px at 2.625 is 120 dp.
		return (int) (measureText(text, size) / metrics.density);
	}

	/**
	 * 画像グリッドで選択された画像に対応するテキスト一覧を取得します。
	 *
	 * @return 選択テキストリスト
	 */
	protected List getSelectedTexts() {
		// The live list is returned, so later grid taps and removals show up in it.
		return selectedTexts;
	}

	/**
	 * EditText/Spinner入力値を同期取得。
	 *
	 * <ul>
	 *   <li>{@code EditText} → 入力文字列</li>
	 *   <li>{@code Spinner} → 選択中の {@code SpinnerItem.value}</li>
	 * </ul>
	 *
	 * @param id 対象ID
	 * @return 対象値
	 */
	protected String getInputText(final int id) {

		// An EditText yields its text and a Spinner the value of its selected SpinnerItem. For any
		// other id, inputValue keeps the previous call's value; before any call it is null and new
		// String throws.
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				if (idViews.get(id) instanceof EditText) {
					inputValue = ((EditText) idViews.get(id)).getText().toString();
				} else if (idViews.get(id) instanceof Spinner) {
					inputValue = ((SpinnerItem) ((Spinner) idViews.get(id)).getSelectedItem()).value;
				}
			}

		});
		return new String(inputValue);
	}

	/**
	 * Written on the UI thread and read after runOnUiThreadAndWait returns.
	 */
	String inputValue;

	/**
	 *
	 * 使用可能幅をdp単位で取得します。
	 */
	public int getAvailableWidthDp() {
		// Content width in dp, truncated, e.g. 1080 px at 2.625 gives 411.
		return (int) (getContentWidth() / metrics.density);
	}

	/**
	 * Holds the text between setEditText and its UI runnable.
	 */
	String defaultText;

	/**
	 * ハードウェア/バーチャルの「戻る」キーを処理します。
	 * 1キーラベルが存在すれば {@link #onSoftKey1()}、
	 * なければ {@link #onSoftKey2()} を呼び出します。
	 */
	public void onBackPressed() {
		Logger.log("onBackPressed");
		hideKeyboard();
		// A non-empty left label sends the key to onSoftKey1, otherwise to onSoftKey2; either way
		// it only acts while a screen is waiting.
		if (softKeys[0].length() > 0) {
			onSoftKey1();
		} else {
			onSoftKey2();
		}
	}

	/** 画面間で共有するテキスト */
	protected static String sharedText;

	/**
	 * Static, so the value outlives this screen; reset sets it back to an empty string.
	 */
	protected void setSharedText(String text) {
		DisplayScreen.sharedText = text;
	}

	/**
	 * 画面終了をリクエストし、待機中のループを再開させます。
	 */
	public void requestExit() {
		// The flag is set before notify. waitForInput checks the flags inside the same monitor
		// before it waits, so a request made before the wait still ends it. The flag is static and
		// affects every screen.
		exitRequested = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * 無効化されたフッタボタンを追加。
	 *
	 * @param id          ボタンID
	 * @param text        表示テキスト
	 * @param extraParam1 未使用
	 * @param extraParam2 未使用
	 */
	protected int addDisabledButton(final int id, String text, String extraParam1, String extraParam2) {
		// Loaded on the calling thread, as in addFooterButton.
		String itemText = DefinitionStore.loadDecodedText(App.getContext(), text);

		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				Button b = new Button(App.getContext());
				// A disabled button receives no clicks. It is still registered with the id, so
				// setButtonEnabled can turn it on later and restore the navy colour.
				b.setEnabled(false);
				b.setText(itemText);
				b.setTextColor(Color.rgb(220, 220, 220));
				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);// ボタンのテキストサイズ変更
				b.setGravity(Gravity.LEFT);
				b.setOnClickListener(makeClickListener(id));

				footerLayout.addView(b, matchWrapParams);
				lastHeight = registerView(id, b, 0, 0);
			}
		});
		return lastHeight;
	}

	/**
	 * グリッド画像Viewを追加。
	 *
	 * @param images  画像（Bitmap）リスト
	 * @param texts   画像に対応するテキストリスト
	 */
	protected int addImageGrid(final List images, final List texts, final int width, final int height) {
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				LinearLayout linearLayout = createImageGridView(images, texts);
				// inputView must already exist, so addInputWithImage has to be called first.
				inputView.setText("");
				lastHeight = registerView(-1, linearLayout, width, height);
			}
		});
		return lastHeight;
	}

	/**
	 * 戻るリクエストを出し、待機中のループを再開させます。
	 */
	protected void requestBack() {
		// Unlike exitRequested, this flag belongs to this screen only.
		backRequested = true;

		synchronized (this) {
			notify();
		}
	}

	/**
	 * アニメーションを追加。
	 * <p>前のアニメーションのフレームを recycle() してから、新しいアニメーションを画面幅で表示します。
	 *
	 * @param frameIds 各フレームの画像名
	 * @param duration 各フレームの表示時間（ミリ秒）
	 * @param height   必要高さ（dp）
	 */
	protected int addAnimation(final String[] frameIds, final int duration, final int height) {
		// Bitmaps of the previous animation are recycled before it is replaced, so a screen holds
		// one animation at a time; its view lets go of it first, so no recycled frame is drawn.
		final AnimationDrawable previous = animation;
		if (previous != null)
			runOnUiThreadAndWait(new Runnable() {
				public void run() {
					if (previous.getCallback() instanceof ImageView)
						((ImageView) previous.getCallback()).setImageDrawable(null);
				}
			});
		// Runs after the old ImageView has dropped the drawable.
		recycleFrames(animation);
		animation = new AnimationDrawable();
		// One frame per name, each shown for duration milliseconds; the bitmaps are loaded on the
		// calling thread.
		for (String frameId : frameIds) {
			// AnimationDrawable set.
			animation.addFrame(
					new BitmapDrawable(App.getContext().getResources(), DefinitionStore.loadBitmap(App.getContext(), frameId)),
					duration);

		}
		animation.setOneShot(false); // リピート設定
		runOnUiThreadAndWait(new Runnable() {
			public void run() {

				ViewGroup row = addRow(0, height);
				RelativeLayout layout = new RelativeLayout(App.getContext());
				ImageView imageView = new ImageView(App.getContext());

				// set.
				imageView.setImageDrawable(animation);
				imageView.setBackgroundColor(Color.rgb(124, 206, 245));

				// Getting size of the first frame
				Bitmap bitmap = ((BitmapDrawable) animation.getFrame(0)).getBitmap();
				int bgWidth = getContentWidth();
				// Keeps the first frame's proportions at full width. Example: a 400x300 frame on a
				// 1080 px screen gives a height of 810.
				int bgHeight = bgWidth * bitmap.getHeight() / bitmap.getWidth(); // 同比率

				// set the size of imageview
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);

				layout.addView(imageView, params);
				row.addView(layout, matchWrapParams);

				// Registered at left edge 0, matching the addRow call above.
				lastHeight = registerView(-1, layout, 0, height);
			}
		});
		return lastHeight;
	}

	/**
	 * ヘッダー領域に画像を追加。
	 *
	 * @param resId   画像名
	 * @param width   表示幅（dp）
	 * @param height  必要高さ（dp）
	 */
	protected int addImageResource(String resId, final int width, final int height) {
		// Loaded on the calling thread before the UI work.
		final Bitmap bitmap = DefinitionStore.loadBitmap(App.getContext(), resId);

		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ImageView imageView = new ImageView(App.getContext());

				imageView.setImageBitmap(bitmap);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int imageWidth = screenWidth;
				// Full screen width with a proportional height, e.g. 1080 px wide for a 600x200
				// image gives 360.
				int imageHeight = imageWidth * bitmap.getHeight() / bitmap.getWidth(); // 同比率
				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);// 画像をヘッダー用レイアウトに挿入
				// The image goes into the header, not the body, so addRow is not called; its
				// height then reduces the bottom spacer in buildLayout.
				headerLayout.addView(imageView, imageParams);

				// registerView still sets rowWidth and rowBottom from this header image, so the
				// next body view is placed relative to it.
				lastHeight = registerView(-1, imageView, width, height);
			}
		});
		return lastHeight;
	}

	/**
	 * HTML形式の文字列を追加。
	 *
	 * @param label   表示文字列
	 * @param size    文字サイズ番号
	 * @param width   必要幅（dp）
	 * @param height  必要高さ（dp）
	 */
	protected int addLabel(final String label, final int size, final int width, final int height) {
		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup row = addRow(width, height);
				// The label is parsed as HTML, so inline tags are rendered.
				TextView b = createHtmlText(label, size);

				row.addView(b, matchWrapParams);
				lastHeight = registerView(-1, b, width, height);
			}
		});
		return lastHeight;
	}

	/**
	 * 画像付き入力フィールドを追加。
	 * 画像をクリックすると最後に選択した画像を削除します。
	 *
	 * @param label   ラベルテキスト
	 * @param image   Bitmap画像
	 * @param size    文字サイズ番号
	 * @param width   必要幅（dp）
	 * @param height  必要高さ（dp）
	 */
	protected int addInputWithImage(final String label, final Bitmap image, final int size, final int width, final int height) {

		runOnUiThreadAndWait(new Runnable() {
			public void run() {
				ViewGroup rowLayout = addRow(width, height);

				// 入力フィールドを追加
				inputView = createHtmlText(label, size);

				InputFilter[] filters = new InputFilter[1];
				filters[0] = new InputFilter.LengthFilter(4);
				inputView.setFilters(filters);

				// The field gets the width left after the image and an 80 px image box, e.g. 1080
				// - 100 - 80 = 900 px, at a fixed 80 px height.
				LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(screenWidth - image.getWidth() - 20 * 4, 80);
				rowLayout.addView(inputView, inputParams);

				// 画像を追加
				ImageView imageView = new ImageView(App.getContext());
				imageView.setImageBitmap(image);
				imageView.setScaleType(ImageView.ScaleType.FIT_END);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Removes the last selection from both lists and rebuilds the spans in the
						// same way as the grid listener; with nothing selected a tap does nothing.
						if (selectedImages.size() != 0) {
							selectedImages.remove(selectedImages.size() - 1);
							selectedTexts.remove(selectedTexts.size() - 1);

							// 更新表示
							SpannableStringBuilder builder = new SpannableStringBuilder();
							for (int i = 0; i < selectedImages.size(); i++) {
								builder.append(" ");

								Bitmap bitmap = selectedImages.get(i);
								bitmap = Bitmap.createScaledBitmap(bitmap, 24 * 3, 24 * 3, true);
								ImageSpan span = new ImageSpan(App.getContext(), bitmap, ImageSpan.ALIGN_BOTTOM);
								builder.setSpan(span, builder.length() - 1, builder.length(), 0);
							}

							inputView.setText(builder);
						}
					}
				});

				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(20 * 4, 80);
				imageParams.setMargins(0, 0, 0, 0);

				rowLayout.addView(imageView, imageParams);

				// The row holding both views is registered, with -1, so neither view gets focus
				// links.
				lastHeight = registerView(-1, rowLayout, width, height);
			}
		});
		return lastHeight;
	}

	/**
	 * 画像を画面幅で追加します。パスが「KDFS」で始まる場合はテキストとして addWrappedText() で追加します。
	 *
	 * @param path   画像名
	 * @param width  表示幅（dp）
	 * @param height 表示高さ（dp）
	 */
	protected int addPicture(String path, final int width, final int height) {
		// A path starting with "KDFS" is loaded as text and wrapped like addWrappedText, not drawn
		// as an image.
		if (path.startsWith("KDFS")) {
			String text = DefinitionStore.loadDecodedText(App.getContext(), path);
			return addWrappedText(text, width, height);
		} else {

			final Bitmap bitmap = DefinitionStore.loadBitmap(App.getContext(), path);

			runOnUiThreadAndWait(new Runnable() {
				public void run() {
					// 新しい行を追加、親画面レイアウトに追加
					ViewGroup row = addRow(width, height);

					ImageView imageView = new ImageView(App.getContext());

					// 画像を設定
					imageView.setImageBitmap(bitmap);
					// 縦横比を保ったまま切り抜いて表示
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					int imageWidth = screenWidth;
					// Full screen width with a proportional height; CENTER_CROP fills that box.
					int imageHeight = (imageWidth * bitmap.getHeight() / bitmap.getWidth()); // 同比率の高さ
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);

					row.addView(imageView, params);

					// The image is registered, so rowWidth is the image's own measured width.
					lastHeight = registerView(-1, imageView, width, height);
				}
			});
			return lastHeight;
		}

	}

	/**
	 * Same as addPicture, except that the row is registered, so rowWidth and rowBottom come from
	 * the whole row.
	 */
	protected int addPictureRow(String path, final int width, final int height) {

		if (path.startsWith("KDFS")) {
			String text = DefinitionStore.loadDecodedText(App.getContext(), path);
			return addWrappedText(text, width, height);
		} else {

			final Bitmap bitmap = DefinitionStore.loadBitmap(App.getContext(), path);


			runOnUiThreadAndWait(new Runnable() {
				public void run() {
					// 新しい行を追加、親画面レイアウトに追加
					ViewGroup row = addRow(width, height);

					ImageView imageView = new ImageView(App.getContext());

					// 画像を設定
					imageView.setImageBitmap(bitmap);
					// 縦横比を保ったまま切り抜いて表示
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					int imageWidth = screenWidth;
					int imageHeight = (imageWidth * bitmap.getHeight() / bitmap.getWidth()); // 同比率の高さ

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);

					// 画像Viewを行に追加し、行を登録
					row.addView(imageView, params);
					lastHeight = registerView(-1, row, width, height);// 行、行の幅、行の高さ
				}
			});
			return lastHeight;
		}
	}

	/**
	 * The colour flag that createSingleLineText reads; addColoredText and addWrappedTextWithWidth
	 * change it.
	 */
	private boolean redText;

	/****
	 * 各画面で実装する処理を呼び出します。
	 * 画面上でキーが選択されるたびに、アプリケーションスレッドから呼ばれます。
	 *
	 * @param buttonId 画面上で選択されたボタンID
	 */
	protected abstract void onIdle(int buttonId);

	/**
	 * Shows one bitmap per grid cell; getItem and getItemId return placeholders, and the grid
	 * click listener reads the source lists by position.
	 */
	private class ImageGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int layoutId;
		private List bitmaps;

		public ImageGridAdapter(Context context, int resource, List bitmaps) {

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = resource;
			this.bitmaps = bitmaps;
		}

		public int getCount() {
			return bitmaps.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final Bitmap bitmap = (Bitmap) bitmaps.get(position);
			// A recycled cell is reused, so only its image is set again.
			convertView = (convertView != null) ? convertView : inflater.inflate(layoutId, parent, false);
			ImageView imageView = (ImageView) convertView.findViewById(ColorResIds.gridItemImage);
			imageView.setImageBitmap(bitmap);

			return convertView;
		}

	}

	/**
	 * スピナー項目データクラス。
	 */
	class SpinnerItem {

		String label;
		String value;
		String displayText;

		SpinnerItem(String label, String value, String displayText) {

			this.label = label;
			this.value = value;
			// A null displayText falls back to the label. The label shows in the closed spinner,
			// displayText in the dropdown, and value is what getInputText and EditTypeListener
			// read.
			this.displayText = displayText != null ? displayText : label;
		}

	}

	/**
	 * スピナーアダプタ。
	 */
	class SpinnerAdapter extends ArrayAdapter {
		private LayoutInflater inflater;

		SpinnerAdapter(android.content.Context context, List<SpinnerItem> spinnerList) {
			// Closed rows use the spinnerItem layout and dropdown rows the platform's
			// simple_spinner_dropdown_item.
			super(context, DrawableResIds.spinnerItem, spinnerList);
			inflater = LayoutInflater.from(context);
		}

		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView v = (convertView != null) ? ((TextView) convertView)
					: (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			// 候補文字
			final SpinnerItem item = (SpinnerItem) getItem(position);
			if (item != null) {
				v.setText(item.displayText);
			}
			return v;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (convertView != null) ? ((TextView) convertView) : (TextView) inflater.inflate(DrawableResIds.spinnerItem, parent, false);
			// 選択中の文字
			final SpinnerItem item = (SpinnerItem) getItem(position);
			if (item != null) {
				v.setText(item.label);
			}
			return v;
		}
	}
}
