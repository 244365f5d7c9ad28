/*
 * Drives a home-screen widget that shows a card balance and, for one card status, a point count,
 * refreshing in a background work service. Widget updates and taps arrive as broadcasts in the
 * provider, which hands each one to the nested service's queue. The service binds to the Felica
 * service, then under a class-wide lock loads settings from the definition store and picks a flow
 * by intent action. That flow is a timed text display, a rate-limited status check, or a routine
 * status check. Static fields carry the loaded settings, the layout choice and the display-timer
 * flag from one intent to the next and into the reset timer thread.
 */
package waon.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.widget.RemoteViews;

import com.felicanetworks.mfc.Felica;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import e.WorkQueueService;

import app.auth.ColorResIds;
import app.auth.DrawableResIds;

import app.core.DefinitionStore;
import app.core.FelicaCardManager;
import app.core.InputValidator;
import app.core.Logger;
import app.core.NetworkStatusChecker;
import app.core.WidgetAccessChecker;

/**
 * WIDGET APP
 */
public class WidgetApp extends AppWidgetProvider {
	/**************************************************************/
	/* FLAG                                                       */
	/**************************************************************/
	/* FILE TYPE */
	public static String fileType = "";
	/* 取引個数 */
	public static int valueUnit = 0;
	/* ポイント取引個数 */
	public static int pointUnit = 0;
	/* 更新時間（成功時） */
	public static int successTermSeconds = 0;
	/* 更新時間（失敗時） */
	public static int failTermSeconds = 0;
	/* エラーメッセージ */
	private static String errorMessage = "";
	/* 表示時間 */
	private static int dispSeconds = 0;
	/* 次回検索時間 */
	private static int tapLimitSeconds = 0;
	/* UIフラグ */
	private static boolean useAltLayout = false;
	/* 表示フラグ */
	private static boolean timerActive = false;
	
	/**
	 * 処理時間（差分）の比較.
	 * 
	 * @param startTime 開始時間
	 * @param endTime   終了時間
	 * @return 処理時間
	 */
	public static long getTimeDifference(String startTime, String endTime) throws ParseException {
		// Both stamps must use this 14-digit pattern or parse throws; the result is startTime
		// minus endTime in milliseconds, so stamps 90 seconds apart give 90000, negative when
		// startTime is earlier.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date startDate = format.parse(startTime);
		Date endDate = format.parse(endTime);
		return startDate.getTime() - endDate.getTime();
	}

	/**************************************************************/
	/* PUBLIC METHOD                                              */
	/**************************************************************/
	/**
	 * onReceive.
	 * 
	 * @param context コンテキスト
	 * @param intent  インテント
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass turns standard update broadcasts into onUpdate; only the two click
		// actions set in updateWidget are queued here.
		super.onReceive(context, intent);
		Logger.log("onUpdate");
		if ("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK".equals(intent.getAction()) || "waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK".equals(intent.getAction())) {
			WidgetService.enqueueService(context, intent);
		}
	}

	/**
	 * onUpdate.
	 * 
	 * @param context          コンテキスト
	 * @param appWidgetManager ウィジェットマネージャー
	 * @param appWidgetIds     ウィジェットID
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Logger.log("onUpdate");
		// This intent has no action, so processIntent routes it to the routine status check.
		WidgetService.enqueueService(context, new Intent(context, WidgetService.class));
	}
	
	/**
	 * Runs queued widget intents one at a time under the WidgetService.class lock, which it shares
	 * with the reset timer task. The views, context and manager fields are rebuilt on each intent.
	 */
	public static class WidgetService extends WorkQueueService{
		/** 排他フラグ */
		private static AtomicBoolean updating = new AtomicBoolean(false);
		/** リモートビュー. */
		RemoteViews views = null;
		/** ウィジェット名 */
		ComponentName widgetName = null;
		/** ウィジェットマネージャー */
		AppWidgetManager widgetManager = null;
		/** コンテキスト. */
		private Context context = null;

		/**
		 * ウィジェット更新.
		 *
		 * @param widget  ウィジェット名
		 * @param manager ウィジェットマネージャー
		 */
		private void updateWidget(ComponentName widget, AppWidgetManager manager) {
			Intent textClickIntent = new Intent(context, WidgetApp.class);
			textClickIntent.setAction("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
			int flags;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			  flags = PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
			} else {
			  flags = 0;
			}
			// Both pending intents use request code 0 but differ by action, so they stay two
			// separate broadcasts.
			PendingIntent textClickPendingIntent = PendingIntent.getBroadcast(context, 0, textClickIntent,flags);

			Intent imageClickIntent = new Intent(context, WidgetApp.class);
			imageClickIntent.setAction("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK");
			PendingIntent imageClickPendingIntent = PendingIntent.getBroadcast(context, 0, imageClickIntent,flags);

			views.setOnClickPendingIntent(ColorResIds.textView1, textClickPendingIntent);

			views.setOnClickPendingIntent(ColorResIds.imageView1, imageClickPendingIntent);

			// Pushes whatever views currently holds, so a layout must already have been built by
			// resolveStatus, refreshText or resetWidget.
			manager.updateAppWidget(widget, views);
		}
		
		/**
		 * ウィジェット状態の判定.
		 *
		 * @param action アクセス種別
		 * @return 判定結果
		 */
		private int resolveStatus(String action) {
			int result;
			WidgetAccessChecker check = new WidgetAccessChecker();
			if ("CENTER_ACCESS_TAP".equals(action)) {
				result = check.runTouchCheck(context);
			} else {
				result = check.runWidgetCheck(context);
			}
			// 設定判定
			if (result == 1) {
				useAltLayout = true;
				views = new RemoteViews(getPackageName(), DrawableResIds.widgetErr);
			} else if (result == 2) {
				useAltLayout = false;
				views = new RemoteViews(getPackageName(), DrawableResIds.widget);
			} else {
				// Any status other than 1 or 2 is folded into 4, which callers read as no layout
				// change; views keeps its previous layout.
				result = 4;
			}
			return result;
		}

		private void refreshText() {
			// 排他処理: only the caller that took the flag releases it
			if (!updating.compareAndSet(false, true)) {
				// A second caller returns at once and leaves views untouched rather than waiting.
				return;
			}
			try {
				// ネットワークの接続を判定
				NetworkStatusChecker nsc = new NetworkStatusChecker();
				if (nsc.checkStatus(context) != 0) {
					showErrorText();
				} else {
					int checkResult = nsc.getCheckResult();
					// バージョン毎のUIファイルを選択
					selectLayoutByType();
					StringBuffer stringBuffer = new StringBuffer("");
					// With balance 12345 and status "01" the text is "¥12,345", a blank line, then
					// "P" and the grouped result of the network check; any other status shows only
					// the balance line.
					if ("01".equals(FelicaCardManager.statusH)) {
						stringBuffer.append(formatYen(FelicaCardManager.balance));
						stringBuffer.append("\n\n");
						stringBuffer.append("P");
						stringBuffer.append(formatNumber(checkResult));
					} else {
						stringBuffer.append(formatYen(FelicaCardManager.balance));
					}
					views.setTextViewText(ColorResIds.textView1, stringBuffer.toString());
				}
			} finally {
				// 排他フラグのリリース
				updating.set(false);
			}
		}
		
		/**
		 * ワークサービス設定.
		 * 
		 * @param context コンテキスト
		 * @param intent  インテント
		 */
		static void enqueueService(Context context, Intent intent) {
			// Every call uses the same job id 1000, so all widget work goes to this one service.
			WorkQueueService.enqueueWork(context, WidgetService.class, 1000, intent);
		}
		
		/**
		 * 処理名でフローを実行.
		 *
		 * @param intent インテント
		 */
		private void processIntent(Intent intent) {
			context = getApplicationContext();
			// Without App's activity in this process, the center and definition readers use this one.
			if (App.getContext() == null) App.context = context;
			widgetName = new ComponentName(this, WidgetApp.class);
			widgetManager = AppWidgetManager.getInstance(this);
			try {
				// 設定の読込
				loadSettings();
				if ("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK".equals(intent.getAction())) {
					// 表示中の場合はアプリを起動
					if (timerActive) {
						// A text tap while the result is still shown opens the app and skips the
						// refresh.
						openApp();
						return;
					}
					// ネットワークの接続を判定
					refreshText();
					timerActive = true;
					// BTN DISABLED
					updateWidget(widgetName, widgetManager);
					// A daemon timer thread, so it does not keep the process alive. Its task takes
					// the same class lock as onHandleIntent, so the reset never interleaves with
					// an intent being processed.
					Timer timer = new Timer(true);
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							// BTN ENABLED, not while an intent is processed
							synchronized (WidgetService.class) {
								resetWidget(widgetName, widgetManager);
							}
						}
					};
					// 表示時間取得（秒）-> 表示時間取得（ミリ秒）
					timer.schedule(task, dispSeconds * 1000);
				} else if ("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK".equals(intent.getAction())) {
					// センター問合せの設定
					if (useAltLayout) {
						// Image taps are ignored while the error layout family is active.
						return;
					} else {
						// 前回の検索時間
						String lastSuccessDate = DefinitionStore.readWorkArea(context, "CNT_ACCSESS_SUCCESS_DATE");
						// 判定日時の取得
						String judgeDate = InputValidator.formatCurrentTime(1);
						// 検索可否判定
						long dateDiff = getTimeDifference(judgeDate, lastSuccessDate);
						// With tapLimitSeconds 60 the check runs only after more than 60000 ms
						// since the last success; with 0 (file types other than "02" or "03") any
						// positive gap passes.
						if (dateDiff > tapLimitSeconds * 1000) {
							int result = resolveStatus("CENTER_ACCESS_TAP");
							if (result != 4) {
								// Clearing timerActive makes the next text tap refresh instead of
								// opening the app.
								timerActive = false;
								updateWidget(widgetName, widgetManager);
							}
						}
					}
				} else {
					// 最新検索の場合
					int result = resolveStatus("CENTER_ACCESS_CALENDAR");
					if (result != 4) {
						timerActive = false;
						updateWidget(widgetName, widgetManager);
					} else {
						// リセット
						resetWidget(widgetName, widgetManager);
					}
				}
			} catch (Exception e) {
				try {
					// リセット
					resetWidget(widgetName, widgetManager);
				} catch (Exception ex) {
					// If even the reset fails, the intent is dropped without further handling.
					return;
				}
			}
		}

		/**
		 * ファイル種別毎のUIファイルを選択.
		 */
		private void selectLayoutByFileType() {
			// File type "02" picks the Lite01 variant and any other type picks Lite02;
			// useAltLayout chooses between the error and normal families.
			if (useAltLayout) {
				if ("02".equals(fileType)) {
					views = new RemoteViews(getPackageName(), DrawableResIds.widgetErrLite01);
				} else {
					views = new RemoteViews(getPackageName(), DrawableResIds.widgetErrLite02);
				}
			} else {
				if ("02".equals(fileType)) {
					views = new RemoteViews(getPackageName(), DrawableResIds.widgetLite01);
				} else {
					views = new RemoteViews(getPackageName(), DrawableResIds.widgetLite02);
				}
			}
		}
		
		/**
		 * バージョン毎のUIファイルを選択.
		 */
		private void selectLayoutByType() {
			if (useAltLayout) {
				// Card status "01" picks the Lite01 variant, matching the two-line
				// balance-and-points text built in refreshText.
				if ("01".equals(FelicaCardManager.statusH)) {
					views = new RemoteViews(getPackageName(), DrawableResIds.widgetErrLite01);
				} else {
					views = new RemoteViews(getPackageName(), DrawableResIds.widgetErrLite02);
				}
			} else {
				if ("01".equals(FelicaCardManager.statusH)) {
					views = new RemoteViews(getPackageName(), DrawableResIds.widgetLite01);
				} else {
					views = new RemoteViews(getPackageName(), DrawableResIds.widgetLite02);
				}
			}
		}
		
		/**
		 * ウィジェットをリセット.
		 * 
		 * @param widget  ウィジェット名
		 * @param manager ウィジェットマネージャー
		 */
		private void resetWidget(ComponentName widget, AppWidgetManager manager) {
			if (useAltLayout) {
				views = new RemoteViews(getPackageName(), DrawableResIds.widgetErr);
			} else {
				views = new RemoteViews(getPackageName(), DrawableResIds.widget);
			}
			// The text is cleared, and timerActive is reset so that the next text tap starts a
			// fresh display.
			views.setTextViewText(ColorResIds.textView1, "");
			timerActive = false;
			updateWidget(widget, manager);
		}

		/**
		 * 3桁区切り.
		 * 
		 * @param num 変換前数値
		 * @return 変換後ポイント値
		 */
		private String formatNumber(int num) {
			return NumberFormat.getNumberInstance().format(num);
		}

		/**
		 * 3桁区切り+先頭に円記号付加.
		 * 
		 * @param num 変換前値
		 * @return 変換後値
		 */
		private String formatYen(int num) {
			DecimalFormat df = new DecimalFormat("¥###,###");
			return df.format(num);
		}

		/**
		 * アプリを起動する.
		 */
		private void openApp() {
			Intent intent = new Intent(getApplicationContext(), App.class);
			// NEW_TASK is needed because the activity is started from a service context, not an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("extra", "widget");
			startActivity(intent);
		}

		/**
		 * エラーメッセージの表示.
		 */
		private void showErrorText() {
			// ファイル種別毎のUIファイルを選択
			selectLayoutByFileType();
			StringBuffer stringBuffer = new StringBuffer("");
			// For file type "02" the message appears twice, separated by a blank line, each copy
			// padded with ten spaces; otherwise it appears once.
			if ("02".equals(fileType)) {
				stringBuffer.append(errorMessage);
				stringBuffer.append("          ");
				stringBuffer.append("\n\n");
				stringBuffer.append(errorMessage);
				stringBuffer.append("          ");
			} else {
				stringBuffer.append(errorMessage);
				stringBuffer.append("          ");
			}
			views.setTextViewText(ColorResIds.textView1, stringBuffer.toString());
		}

		/**
		 * onHandleIntent.
		 * 
		 * @param intent インテント
		 */
		@Override
		protected void onHandleIntent(Intent intent) {
			ServiceConnection conn = App.createFelicaConnection();
			// The Felica binding spans all processing of this intent and is released after the
			// lock is released. bindService is asynchronous, so the connection may not be
			// established yet when processIntent runs.
			bindService(new Intent(this, Felica.class), conn, BIND_AUTO_CREATE);

			// One intent or reset at a time writes the views and timerActive.
			synchronized (WidgetService.class) {
				// The same lock guards views and timerActive against the reset timer task.
				processIntent(intent);
			}
			
			unbindService(conn);
		}

		/**
		 * 定義ファイルから各項目の取得.
		 */
		public void loadSettings() throws Exception {
			// 定義ファイルが存在しない場合
			if (!DefinitionStore.hasFile(context, 0)) {
				// Without the definition file nothing can be shown, and processIntent's catch
				// resets the widget.
				throw new Exception();
			}
			// ファイル種別
			fileType = DefinitionStore.getItemString(context, "EMM_FILE_TYPE");
			// エラーメッセージ
			errorMessage = DefinitionStore.getItemString(context, "WGT_IC_ERROR");
			// 表示時間（秒）
			dispSeconds = DefinitionStore.getItemInt(context, "WGT_IC_DISP_SEC");
			// バージョン判定
			if ("02".equals(fileType) || "03".equals(fileType)) {
				// 取引個数
				valueUnit = DefinitionStore.getItemInt(context, "DL_ENABLE_VALUE_UNIT");
				// ポイント取引個数
				pointUnit = DefinitionStore.getItemInt(context, "DL_ENABLE_POINT_UNIT");
				// 更新時間（成功時）
				successTermSeconds = DefinitionStore.getItemInt(context, "WGT_SCHED_TERM_SEC_SCCSESS");
				// 更新時間（失敗時）
				failTermSeconds = DefinitionStore.getItemInt(context, "WGT_SCHED_TERM_SEC_FAIL");
				// 次回検索時間
				tapLimitSeconds = DefinitionStore.getItemInt(context, "WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS");
			}
		}
		
	}
}
