/*
 * Drives the WAON balance and usage-history screens: the constructor lays out one screen chosen by
 * its code, and the onIdle and soft-key handlers react to the tapped button tag. Screens open one
 * another by constructing a new instance and calling execute, and they pass data through static
 * fields. resultData holds the table a page draws, pageIndex selects the page and ends the paging
 * loops at -1, and errorCode and cancelled report how a card balance load ended. History comes
 * from three card records rebuilt in buildHistoryData, from paged server transaction 12110, or
 * from a card read on a worker thread. The result screen stops card reader mode either on a timer
 * or when the user leaves it.
 */
package app.auth;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import app.core.CalendarDate;
import app.core.ConfigHolder;
import app.core.DefinitionStore;
import app.core.DisplayScreen;
import app.core.FelicaCardManager;
import app.core.InputValidator;
import app.core.LoginActivity;
import app.core.MessageDialog;
import app.core.TransactionManager;
import app.core.WaonCardReader;

public class WaonBalanceScreen extends DisplayScreen {

	/**
	 * Code of the screen that opened the current one, copied from DisplayScreen.sharedText by the
	 * card info and balance load screens; showCardInfo uses it to pick the header image.
	 */
	public static String previousScreen = "";
	/**
	 * Set only by showBalanceResult; stopTimerAndFinish, reached only from the KMGX12 screen,
	 * cancels it and sets it back to null.
	 */
	private Timer timeoutTimer = null;

	@Override
	public void onSoftKey1() {
		// The first soft key leaves each screen: both history lists also set pageIndex to -1 so
		// their paging loops stop, the loading screen cancels the worker, and the result screen
		// stops the timer and reader mode. Other screens use the base behaviour.
		String scr = this.screen;
		if (scr == "KMG300") {
			this.abortTradeList();
		} else if (scr == "KMG310") {
			this.abortCenterTradeList();
		} else if (scr == "KMGX11") {
			this.stopWorkerAndBack();
		} else if (scr == "KMGX12") {
			this.cancelTimer();
		} else {
			super.onSoftKey1();
		}
	}

	@Override
	public void onIdle(int tag) {
		// Routes a tapped button's tag to the handler of the current screen; tags match the ids
		// given to addFooterButton and addHalfButton when the screen was laid out, and 0 is the
		// back or menu button on every screen.
		if (this.screen == "KMGZ10") {
			this.handleMenuAction(tag);
		}
		if (this.screen == "KMGZ12") {
			this.handleMainAction(tag);
		}
		if (this.screen == "KMG300") {
			this.handleTogglePage(tag);
		}
		if (this.screen == "KMG310") {
			this.handlePageNav(tag);
		}
		if (this.screen == "KMGX10") {
			this.handleWaonCard(tag);
		}
		if (this.screen == "KMGX11") {
			this.handleWaitResult(tag);
		}
		if (this.screen == "KMGX12") {
			this.stopTimerAndFinish(tag);
		}
		if (this.screen == "KMGD00") {
			this.handleCardInfo(tag);
		}
	}

	/**
	 * The card info screen has only the menu button, so tag 0 is its only action.
	 */
	private void handleCardInfo(int tag) {
		if (tag == 0) {
			this.requestExit();
		}
	}

	private void handleMenuAction(int tag) {
		// 問い合わせ先
		if (tag == 1) {
			InputValidator.canInvokeApp(DefinitionStore
					.getAppItemString("INQUIRY_TEL_URL"));
		}
		// The menu screen passes the fixed code KMGZ11 as the origin here, and its own code for
		// tag 3.
		if (tag == 2) {
			setSharedText("KMGZ11");
			new WaonScreen("KMGC00").execute();
		}
		if (tag == 3) {
			setSharedText(this.screen);
			new WaonScreen("KMGE00").execute();
		}
		// Member status "03" and "02" open different service sites; any other status ends the app
		// with the KMMZZZ error.
		if (tag == 4) {
			// WAONサービスホームに接続させる。
			if ("03".equals(InputValidator.status)) {
				// 会員が"JAL"の場合、JALサービスホームに接続させる。
				InputValidator.canInvokeApp(DefinitionStore
						.getAppItemString("SERVICE_RULE_JAL_SITE_URL"));
			} else if ("02".equals(InputValidator.status)) {
				// 会員種別が"02"の場合、サービスホームに接続させる。
				InputValidator.canInvokeApp(DefinitionStore
						.getAppItemString("SERVICE_RULE_SITE_URL"));
			} else {
				InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
		}
		if (tag == 5) {
			// The header code is switched to KDFBZ4 only while KMG410 runs, then set back to
			// KDFBZ6, the value the constructor sets for the menu.
			MessageDialog.pendingCode = "KDFBZ4";
			new WaonScreen("KMG410").execute();
			MessageDialog.pendingCode = "KDFBZ6";
		}
		if (tag == 6) {
			InputValidator.canInvokeApp(DefinitionStore
					.getAppItemString("FAQ_SITE_URL"));
		}
		if (tag == 7) {
			InputValidator.canInvokeApp(DefinitionStore
					.getAppItemString("PRIVACY_POLICY_SITE_URL"));
		}
		if (tag == 0) {
			this.requestBack();
		}
	}

	private void handleMainAction(int tag) {
		// 履歴表示
		if (tag == 1) {
			// Status 8001 from the card manager closes the screen instead of showing history.
			if (FelicaCardManager.queryStatusDefault() == 8001) {
				this.requestExit();
			} else {
				// historyNextSlotBits is a binary string; zero means no record slot has been
				// written, so a message is shown and no history screen opens. buildHistoryData
				// returns null in the same case.
				if (Integer.parseInt(FelicaCardManager.historyNextSlotBits, 2) == 0) {
					new MessageDialog(
							10,
							DefinitionStore.getLabeledItem("MSG_KMMZ34"))
							.execute();
					return;
				}
				WaonBalanceScreen.resultData = new Hashtable();
				// 履歴データ作成
				WaonBalanceScreen.resultData = this.buildHistoryData();
				// Each pass builds a new KMG300 screen for the current pageIndex; its handler
				// flips pageIndex between 0 and 1 or sets -1 to leave, and an exit request also
				// breaks the loop.
				WaonBalanceScreen.pageIndex = 0;
				while (WaonBalanceScreen.pageIndex != -1) {
					new WaonBalanceScreen("KMG300").execute();
					if (DisplayScreen.exitRequested) {
						break;
					}
					System.gc();
				}
			}
		}
		if (tag == 2) {
			ConfigHolder params = new ConfigHolder();
			params.setLocked(true);
			params.setCount(0);
			params.setVisible(true);
			int lastPage = -1;
			WaonBalanceScreen.pageIndex = 0;
			while (WaonBalanceScreen.pageIndex != -1) {
				// The page sent is the current pageIndex, so page changes made by the KMG310
				// screen decide the next request.
				params.putValue("page_no",
						String.valueOf(WaonBalanceScreen.pageIndex));
				int callResult = TransactionManager.startSimpleTransaction(
						"12110", params);
				if (callResult == 0) {
					WaonBalanceScreen.resultData = new Hashtable();
					WaonBalanceScreen.resultData = TransactionManager
							.getLastResponseData();
					// lastPage remembers the last page that loaded and was shown, for the -3 case
					// below.
					lastPage = WaonBalanceScreen.pageIndex;
					new WaonBalanceScreen("KMG310").execute();
					if (DisplayScreen.exitRequested) {
						break;
					}
					System.gc();
					continue;
				}
				// -1 stops paging and closes this screen as well.
				if (callResult == -1) {
					WaonBalanceScreen.pageIndex = -1;
					this.requestExit();
					continue;
				}
				// -3 restores the last page shown, so the next pass requests it again: moving from
				// page 1 to page 2 that returns -3 sets pageIndex back to 1 and page 1 is fetched
				// again. On the first request lastPage is still -1, so -3 ends the loop. Any other
				// non-zero result leaves pageIndex unchanged and repeats the same request.
				if (callResult == -3) {
					WaonBalanceScreen.pageIndex = lastPage;
				}
			}
		}
		// 残高取込
		if (tag == 3) {
			// Tags 3 and 4 pass this screen's code as the origin through the shared text.
			setSharedText(this.screen);
			new WaonBalanceScreen("KMGX10").execute();
		}
		// カードインフォメーション
		if (tag == 4) {
			setSharedText(this.screen);
			new WaonBalanceScreen("KMGD00").execute();
		}
		if (tag == 0) {
			this.requestExit();
		}
	}

	private void handleWaonCard(int tag) {
		if (tag == 1) {
			setSharedText(this.screen);
			// Both status fields are reset before the loading screen runs, because the worker and
			// cancelWorker write them and this method reads them once KMGX11 returns.
			WaonBalanceScreen.errorCode = null;
			WaonBalanceScreen.cancelled = false;
			new WaonBalanceScreen("KMGX11").execute();
			// The checks run in order: an exit request cancels the worker; a user cancel returns
			// here silently; otherwise a null errorCode means the worker stored a table in
			// resultData and KMGX12 shows it, and any other code is shown as an error message.
			if (DisplayScreen.exitRequested) {
				this.cancelWorker();
			} else if (WaonBalanceScreen.cancelled) {
				return;
			} else {
				if (WaonBalanceScreen.errorCode == null) {
					new WaonBalanceScreen("KMGX12").execute();
				} else {
					InputValidator.showErrorMessage(WaonBalanceScreen.errorCode);
				}
			}
		}
		if (tag == 0) {
			this.requestBack();
		}
	}

	private void handleWaitResult(int tag) {
		// Both the cancel button and back stop the worker and close the loading screen;
		// cancelWorker sets cancelled, so handleWaonCard returns without showing a result.
		if (tag == 1) {
			this.cancelWorker();
			this.requestBack();
		}
		if (tag == 0) {
			this.cancelWorker();
			this.requestBack();
		}
	}

	private void stopTimerAndFinish(int tag) {
		if (tag == 0) {
			// Reader mode is stopped and the timer is cancelled before leaving, so the timeout
			// task cannot fire after this screen has closed.
			WaonCardReader.stopReaderMode();
			this.timeoutTimer.cancel();
			this.timeoutTimer.purge();
			this.timeoutTimer = null;
			this.requestExit();
		}
	}

	private void stopWorkerAndBack() {
		this.cancelWorker();
		this.requestBack();
	}

	/**
	 * Tag 1 moves forward only when the last response said more pages exist, and tag 2 moves back
	 * only above page 0; either way requestBack closes this screen, so the loop in
	 * handleMainAction requests the new page. Tag 0 sets -1 to end that loop.
	 */
	private void handlePageNav(int tag) {
		/*
		 * 中央トランザクションの一覧画面。
		 */
		if (tag == 0) {
			WaonBalanceScreen.pageIndex = -1;
			this.requestExit();
		}
		if (tag == 1) {
			if (!WaonBalanceScreen.hasNextPage) {
				return;
			}
			WaonBalanceScreen.pageIndex = WaonBalanceScreen.pageIndex
					+ 1;
			this.requestBack();
		}
		if (tag == 2) {
			if (WaonBalanceScreen.pageIndex == 0) {
				return;
			}
			WaonBalanceScreen.pageIndex = WaonBalanceScreen.pageIndex
					- 1;
			this.requestBack();
		}
	}

	/**
	 * The card history has at most two pages, so tag 1 flips pageIndex between 0 and 1 and closes
	 * the screen for the loop to redraw; tag 0 ends the loop with -1.
	 */
	private void handleTogglePage(int tag) {
		if (tag == 0) {
			WaonBalanceScreen.pageIndex = -1;
			this.requestExit();
		}
		if (tag == 1) {
			if (WaonBalanceScreen.pageIndex == 0) {
				WaonBalanceScreen.pageIndex = 1;
			} else if (WaonBalanceScreen.pageIndex == 1) {
				WaonBalanceScreen.pageIndex = 0;
			}
			this.requestBack();
		}
	}

	private void abortTradeList() {
		// Same as tag 0 on the list: -1 stops the loop in handleMainAction.
		WaonBalanceScreen.pageIndex = -1;
		this.requestExit();
	}

	private void abortCenterTradeList() {
		WaonBalanceScreen.pageIndex = -1;
		this.requestExit();
	}

	private void cancelTimer() {
		// Runs the same steps as the back button on the result screen.
		this.stopTimerAndFinish(0);
	}

	/**
	 * The screen code picks one layout builder, and "START" is the entry code that opens the menu
	 * KMGZ10. The builders for KMG300, KMG310 and KMGX12 read the static resultData and pageIndex,
	 * so callers set those before constructing.
	 */
	public WaonBalanceScreen(String screen) {
		super(screen);
		// Reset for each instance; startBalanceLoad sets workerThread on KMGX11 and
		// showBalanceResult sets timeoutTimer on KMGX12.
		this.timeoutTimer = null;
		this.workerThread = null;
		// 残高・利用履歴照会メニュー。
		if (screen == "START") {
			MessageDialog.pendingCode = "KDFBZ6";
			this.screen = "KMGZ10";
		} else {
			this.screen = screen;
		}

		if (this.screen == "KMGZ10") {
			showMenu();
		}
		// 残高・利用履歴照会メイン画面。
		if (this.screen == "KMGZ12") {
			MessageDialog.pendingCode = "KDFBZ7";
			showMainMenu();
		}
		// 利用履歴画面
		if (this.screen == "KMG300") {
			showTradeHistory(WaonBalanceScreen.resultData,
					WaonBalanceScreen.pageIndex);
		}
		// 中央トランザクション結果画面遷移
		if (this.screen == "KMG310") {
			showCenterTradeHistory(WaonBalanceScreen.resultData,
					WaonBalanceScreen.pageIndex);
		}
		// 残高取込開始前画面
		if (this.screen == "KMGX10") {
			showBalanceLoadStart();
		}
		// 残高取込中画面
		if (this.screen == "KMGX11") {
			startBalanceLoad();
		}
		// 残高取込完了画面
		if (this.screen == "KMGX12") {
			showBalanceResult(WaonBalanceScreen.resultData);
		}
		// カードインフォメーション画面遷移
		if (this.screen == "KMGD00") {
			showCardInfo();
		}
	}

	/**
	 * 残高・履歴照会メニュー
	 */
	private void showMenu() {
		this.addPicture("KDFSZA", 0, this.addImageResource("KDFBZ6", 0, 0));
		this.addFooterButton(1, "KDFMZA", "KDFMZB", "");
		this.addFooterButton(2, "KDFMZ3", "KDFMZ4", "");
		this.addFooterButton(3, "KDFMZG", "KDFMZH", "");
		// Footer buttons 4 to 7 are added only when their images are defined, so handleMenuAction
		// sees those tags only then.
		if (DefinitionStore.hasImage("KDFMZQ")) {
			this.addFooterButton(4, "KDFMZQ", "", "");
		}
		if (DefinitionStore.hasImage("KDFMZS")) {
			this.addFooterButton(5, "KDFMZS", "", "");
		}
		if (DefinitionStore.hasImage("KDFMZU")) {
			this.addFooterButton(6, "KDFMZU", "", "");
		}
		if (DefinitionStore.hasImage("KDFMZW")) {
			this.addFooterButton(7, "KDFMZW", "", "");
		}
		this.addFooterButton(0, "KDFM0I", "KDFM0J", "");
		this.focusId = 1;
		this.setSoftKeyLabels("戻る", "");
	}

	/**
	 * 残高・履歴照会メイン画面
	 */
	@SuppressWarnings("deprecation")
	private void showMainMenu() {
		// 初回利用ポップアップ表示要否を判断する
		if (InputValidator.handleRegistrationPrompt()) {
			// When handleRegistrationPrompt returns true, the main screen closes at once, before
			// login.
			this.requestBack();
			return;
		}

		// Login runs as its own screen; if it leaves the user not logged in, this screen closes
		// before any button is added.
		new LoginActivity("KMGZ12").execute();
		if (!LoginActivity.isLoggedIn()) {
			this.requestBack();
			return;
		}
		this.addPicture("KDFSX5", 0,
				this.addImageResource("KDFBZ7", 0, 0));
		this.addFooterButton(1, "KDFMZ6", "KDFMZ7", "");
		this.addFooterButton(2, "KDFMZJ", "KDFMZK", "");
		this.addFooterButton(3, "KDFMZO", "", "");
		this.addFooterButton(4, "KDFMZP", "", "");
		this.addFooterButton(0, "KDFM00", "KDFM01", "");
		this.focusId = 1;
		this.setSoftKeyLabels("ﾒﾆｭｰ", "");
	}

	/**
	 * 利用履歴画面
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	private void showTradeHistory(Hashtable dataSet, int page) {
		// Heights accumulate: each add call returns the height it used, so bottomY is always the
		// next free row.
		int bottomY = 0;
		bottomY += this.addImageResource("KDFBZ7", 0, bottomY);
		if (dataSet != null) {
			// drawPoints returns the new Y itself rather than a height, hence plain assignment.
			bottomY = this.drawPoints(dataSet, FelicaCardManager.statusH, 0,
					bottomY);
			bottomY += (this.addWrappedText("利用履歴", 0, bottomY + 25));
			bottomY += (this.addPicture("KDFBZ1", 0, bottomY));
			this.drawTradeList(this.screen, dataSet, bottomY);
			// The page toggle button appears only when data_cnt exceeds one page: with
			// TRADE_DISP_NUM 3 a page holds 6 entries, so data_cnt of 6 or more shows it. Its
			// image depends on whether page 0 or page 1 is shown.
			if (Integer.parseInt((String) dataSet.get("data_cnt")) > DefinitionStore
					.getIntItem("TRADE_DISP_NUM") * 2 - 1) {
				if (WaonBalanceScreen.pageIndex == 0) {
					this.focusId = 1;
					this.addFooterButton(1, "KDFM0O", "KDFM0P", "");
				} else {
					this.focusId = 1;
					this.addFooterButton(1, "KDFM0F", "KDFM0G", "");
				}
			} else {
				this.focusId = 0;
			}
		} else {
			// With no data only the menu button is added, and it takes focus.
			this.focusId = 0;
		}
		this.addFooterButton(0, "KDFM00", "KDFM01", "");
		this.setSoftKeyLabels("ﾒﾆｭｰ", "");
	}

	/**
	 * 中央トランザクションの結果画面遷移
	 */
	@SuppressWarnings("unchecked")
	private void showCenterTradeHistory(Hashtable dataSet, int page) {
		WaonBalanceScreen.pageIndex = page;
		// next_flg "0" means the server has no further page; any other value, including a missing
		// one, which String.valueOf turns into "null", enables the next button and the tag 1
		// handler.
		if (String.valueOf(dataSet.get("next_flg")).equals("0")) {
			WaonBalanceScreen.hasNextPage = false;
		} else {
			WaonBalanceScreen.hasNextPage = true;
		}
		int bottomY = 0;
		bottomY += this.addImageResource("KDFBZ7", 0, 0);
		bottomY += (this.addPicture("KDFS3A", 0, bottomY));
		bottomY += 25;
		bottomY += (this.addPicture("KDFBZ1", 0, bottomY));
		this.drawTradeList(this.screen, dataSet, bottomY);
		// Next (1) is added only when more pages exist, previous (2) only past page 0, and back
		// (0) always; focus goes to next if present, else to previous, else to back.
		if (!WaonBalanceScreen.hasNextPage) {
			if (WaonBalanceScreen.pageIndex == 0) {
				this.focusId = 0;
			} else {
				this.addFooterButton(2, "KDFM0C", "KDFM0D", "");
				this.focusId = 2;
			}
		} else {
			this.addFooterButton(1, "KDFM09", "KDFM0A", "");
			this.focusId = 1;
			if (WaonBalanceScreen.pageIndex != 0) {
				this.addFooterButton(2, "KDFM0C", "KDFM0D", "");
			}
		}
		this.addFooterButton(0, "KDFM00", "KDFM01", "");
		this.setSoftKeyLabels("ﾒﾆｭｰ", "");
	}

	/**
	 * カードインフォメーション画面遷移
	 */
	@SuppressWarnings("boxing")
	private void showCardInfo() {
		// Status 8001 from the card manager closes the screen before anything is drawn.
		if (FelicaCardManager.queryStatusDefault() == 8001) {
			this.requestExit();
		} else {
			// The origin screen picks the header: KMGZ12 and KMGZ05 get different images, and any
			// other origin gets none.
			WaonBalanceScreen.previousScreen = DisplayScreen.sharedText;
			int bottomY = 0;
			if (WaonBalanceScreen.previousScreen.equals("KMGZ12")) { // 照会
				bottomY += this.addImageResource("KDFBZ7", 0, 0);
			} else { // 設定
				if (WaonBalanceScreen.previousScreen.equals("KMGZ05")) {
					bottomY += this.addImageResource("KDFBZ4", 0, 0);
				}
			}
			// Member status 02 or 03 selects the card image, the issuer lines and whether the JMB
			// number is shown; any other status ends the app.
			if ("02".equals(InputValidator.status)) {
				// 会員証カード画像
				bottomY += (this.addPicture("KDFSD0", 0, bottomY));
			} else if ("03".equals(InputValidator.status)) {
				// JAL会員証カード画像
				bottomY += (this.addPicture("KDFSD1", 0, bottomY));
			} else {
				InputValidator
						.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
			bottomY += 25;

			// REM_VAL_LMT from the login response is shown comma-formatted as the deposit upper
			// limit; each block is followed by a 25-unit gap.
			bottomY += (this
					.addWrappedText(
							"入金額の上限は"
									+ InputValidator.formatWithCommas(LoginActivity
											.getResponseValue("REM_VAL_LMT"))
									+ "円です。", 0, bottomY));
			bottomY += 25;
			bottomY += (this.addWrappedText("WAON番号", 0, bottomY));
			bottomY += (this.addWrappedText(FelicaCardManager.cardId, 0,
					bottomY));
			bottomY += 25;

			bottomY += (this.addWrappedText("ｺｰﾄﾞ", 0, bottomY));
			bottomY += (this.addWrappedText(
					LoginActivity.getResponseValue("SCRTY_CD"), 0,
					bottomY));
			bottomY += 25;

			if ("03".equals(InputValidator.status)) {
				/* ご登録のJMB */
				bottomY += (this.addWrappedText("ご登録のJMBお得意様番号", 0, bottomY));
				bottomY += (this.addWrappedText(
						LoginActivity.getResponseValue("JMB_NO"), 0,
						bottomY));
				bottomY += 25;
			}

			if ("02".equals(InputValidator.status)) {
				/* WAONブランド */
				bottomY += (this.addWrappedText("ﾓﾊﾞｲﾙWAON発行者", 0, bottomY));
				bottomY += (this.addWrappedText("ｻﾝﾌﾟﾙｶｰﾄﾞ合同会社", 0, bottomY));
			} else if ("03".equals(InputValidator.status)) {
				/* WAONブランド */
				bottomY += (this.addWrappedText("ﾓﾊﾞｲﾙJMB WAON発行者", 0, bottomY));
				bottomY += (this.addWrappedText("ｻﾝﾌﾟﾙｴｱﾗｲﾝ合同会社", 0, bottomY));
			} else {
				InputValidator
						.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			}
			bottomY += 25;

			bottomY += (this.addWrappedText("ﾊﾞﾘｭｰ発行者", 0, bottomY));
			bottomY += (this.addWrappedText("ｻﾝﾌﾟﾙｶｰﾄﾞ合同会社", 0, bottomY));
			this.addFooterButton(0, "KDFM00", "KDFM01", "");
			this.focusId = 0;
			this.setSoftKeyLabels("ﾒﾆｭｰ", "");
		}
	}

	/**
	 * 残高取込開始前画面遷移
	 */
	@SuppressWarnings("deprecation")
	private void showBalanceLoadStart() {
		WaonBalanceScreen.previousScreen = DisplayScreen.sharedText;
		int bottomY = 0;
		bottomY += this.addImageResource("KDFBZ7", 0, 0);
		bottomY += (this.addPicture("KDFSX6", 0, bottomY));
		// Button 1 starts the load through handleWaonCard; it sits at half the available width, 55
		// below the picture.
		this.addHalfButton(1, "KDFCX5", "", "",
				this.getAvailableWidthDp() / 2, bottomY + 55);
		this.addFooterButton(0, "KDFM0I", "", "");
		this.focusId = 1;
		this.setSoftKeyLabels("戻る", "");
	}

	/**
	 * 残高取込中画面
	 */
	@SuppressWarnings("deprecation")
	private void startBalanceLoad() {
		// Frame image keys for the loading animation, passed to addAnimation.
		String[] animKeys = { "KDFEA000", "KDFEA001", "KDFEA002",
				"KDFEA003", "KDFEA004", "KDFEA005", "KDFEA006", "KDFEA007",
				"KDFEA008", "KDFEA009" };
		WaonBalanceScreen.previousScreen = DisplayScreen.sharedText;
		int bottomY = 0;
		bottomY += this.addImageResource("KDFBZ7", 0, 0);
		bottomY += (this.addAnimation(animKeys, 200, bottomY));
		this.addHalfButton(1, "KDFCX6", "", "",
				this.getAvailableWidthDp() / 2, bottomY + 25);
		this.addFooterButton(0, "KDFM0I", "", "");
		this.focusId = 1;
		this.setSoftKeyLabels("戻る", "");
		(this.workerThread = new Thread(new Runnable() {
			public void run() {
				try {
					// An interrupt during this 50 ms sleep, as cancelWorker sends, ends the thread
					// before the reader is touched.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				int rc = WaonCardReader.initializeReader();
				// Reader result 5 and 6 get their own message codes, and any other non-zero result
				// gets KMMZ72. Each failure sets errorCode before requestBack, so handleWaonCard
				// sees it once KMGX11 closes.
				if (rc != 0) {
					if (rc == 5) {
						WaonBalanceScreen.errorCode = "KMMZ3U";
					} else if (rc == 6) {
						WaonBalanceScreen.errorCode = "KMMZ3V";
					} else {
						WaonBalanceScreen.errorCode = "KMMZ72";
					}
					WaonBalanceScreen.this.requestBack();
					return;
				}
				// Only issuer code "01" is accepted, and the card must also report a normal state.
				if (!"01".equals(WaonCardReader.issuerCode)) {
					WaonBalanceScreen.errorCode = "KMMZ73";
					WaonBalanceScreen.this.requestBack();
					return;
				}
				if (!WaonCardReader.isCardNormal()) {
					WaonBalanceScreen.errorCode = "KMMZ74";
					WaonBalanceScreen.this.requestBack();
					return;
				}
				// Reader mode is started here and stays on until stopTimerAndFinish, the timeout or
				// cancelWorker stops it.
				WaonCardReader.startReaderMode();
				// On success errorCode stays null and resultData receives the table that KMGX12
				// draws.
				WaonBalanceScreen.resultData = WaonCardReader
						.buildHistoryTable();
				WaonBalanceScreen.this.requestBack();
			}
		})).start();
	}

	/**
	 * 残高取込完了画面
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	private void showBalanceResult(Hashtable dataSet) {
		WaonBalanceScreen.previousScreen = DisplayScreen.sharedText;
		int bottomY = 0;
		bottomY += this.addImageResource("KDFBZ7", 0, 0);
		// The label is drawn without advancing Y, so the balance below shares its row,
		// right-aligned with an 8-unit margin.
		this.addWrappedText("WAON残高", 0, bottomY);
		String balanceText = (String) dataSet.get("moneyzandaka");
		balanceText += "WAON";
		bottomY += this.addWrappedText(balanceText, this.getAvailableWidthDp()
				- this.measureTextWidth(balanceText) - 8, bottomY);
		// The reader's card status code is passed, so the point total shows only when it is "01".
		bottomY = this.drawPoints(dataSet, WaonCardReader.cardStatusCode, 0,
				bottomY);
		bottomY += this.addWrappedText("利用履歴", 0, bottomY + 25);
		bottomY += this.addPicture("KDFBZ1", 0, bottomY);
		this.drawRecordList(this.screen, dataSet, bottomY);
		this.addFooterButton(0, "KDFM00", "", "");
		this.setSoftKeyLabels("ﾒﾆｭｰ", "");
		this.focusId = 0;
		// The setting is in seconds: a value of 30 schedules the task 30000 ms later. The final
		// local reference lets the task cancel the Timer it runs on.
		int maxWait = DefinitionStore.getIntItem("WAON_CARD_RESULT_TIMEOUT");
		final Timer timer = this.timeoutTimer = new Timer();
		this.timeoutTimer.schedule(new TimerTask() {
			public void run() {
				WaonCardReader.stopReaderMode();
				// The single task has run, so its thread ends.
				timer.cancel();
				WaonBalanceScreen.this.requestExit();
			}
		}, maxWait * 1000);
	}

	/**
	 * 履歴リストを描画する。
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	private void drawTradeList(String sname, Hashtable dataSet, int bottomY) {
		// 描画対象レコード件数取得
		int max = 0;
		// KMG300 shows two card pages' worth of rows per screen; KMG310 shows
		// CENTER_TRADE_DISP_NUM rows. Any other screen code leaves max at 0.
		if (sname.equals("KMG300")) {
			max = DefinitionStore.getIntItem("TRADE_DISP_NUM") * 2;
		} else if (sname.equals("KMG310")) {
			max = DefinitionStore.getIntItem("CENTER_TRADE_DISP_NUM");
		}
		if (max == 0) {
			// 描画対象件数が0の場合描画処理を実施しない
			return;
		}
		String[] dates = new String[max];
		String[] kinds = new String[max];
		String[] vals = new String[max];
		try {
			int readStart = 0;
			// 中央トランザクションのときは常に0
			if (sname.equals("KMG300")) {
				// 利用履歴画面のときはページ位置から読み出す
				readStart = max * WaonBalanceScreen.pageIndex;
			}

			int maxIndex = 0;
			int i = 0;
			while (i < max) {
				// With max 6 on page 1, the keys read are trade_date_6 to trade_date_11.
				int realIdx = i + readStart;
				dates[i] = (String) dataSet.get("trade_date_" + realIdx);
				kinds[i] = (String) dataSet.get("charge_means_" + realIdx);
				vals[i] = InputValidator.formatWithCommas((String) dataSet
						.get("use_val_" + realIdx));

				// Reading stops at the first index with a missing field, so maxIndex counts only
				// the leading complete entries.
				if (dates[i] == null || kinds[i] == null || vals[i] == null) {
					break;
				}
				maxIndex++;
				i++;
			}

			for (int k = 0; k < maxIndex; k++) {
				// The kind selects a TRADE definition whose element 1 is the label and element 2 a
				// unit key; element 0 of that TRADE_UNIT entry goes before the amount. Any
				// exception here or above ends the list, keeping the rows already added.
				String[] dispInfo = DefinitionStore
						.getItemList("TRADE" + kinds[k], ",");
				String[] chargeVal = DefinitionStore
						.getItemList("TRADE_UNIT" + dispInfo[2], ",");
				String dispValTmp = chargeVal[0] + vals[k];
				int usedX = this.getAvailableWidthDp()
						- this.measureTextWidth(dispValTmp) - 8;
				bottomY += this.addWrappedTextWithWidth(dates[k], 1, 5,
						bottomY);
				// 種別と金額は同じ行に描画する
				this.addWrappedText(dispInfo[1], 5, bottomY);
				bottomY += this.addWrappedText(chargeVal[0] + vals[k], usedX,
						bottomY);
				bottomY += (this.addPicture("KDFBZ1", 0, bottomY));
			}
		} catch (Exception e) {
		}
		return;
	}

	/**
	 * データセットを参照し履歴リストを描画する。 引数：履歴リスト描画の表示 引数：表示データセット 引数：Y座標
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	private void drawRecordList(String sname, Hashtable dataSet, int bottomY) {
		// 履歴件数を取り出す
		int dispHis = Integer.parseInt((String) dataSet.get("data_cnt"));
		// Entries 0 to data_cnt - 1 are drawn as stored, with the raw kind text and no unit
		// lookup; useNum adds the date row's height so the kind and amount land on the row below,
		// and bottomY then moves past both and the separator.
		for (int i = 0; i < dispHis; i++) {
			String strDate = (String) dataSet.get("trade_date_" + i);
			String strKind = (String) dataSet.get("charge_means_" + i);
			String strVal = (String) dataSet.get("use_val_" + i);
			int useNum = 0;
			int usedX = this.getAvailableWidthDp()
					- this.measureTextWidth(strVal) - 8;
			useNum += this.addWrappedTextWithWidth(strDate, 1, 5, bottomY);
			// 種別と金額は同じ行に描画する
			this.addWrappedText(strKind, 5, bottomY + useNum);
			useNum += this.addWrappedText(strVal, usedX, bottomY + useNum);
			bottomY += useNum;
			bottomY += (this.addPicture("KDFBZ1", 0, bottomY));
		}
		return;
	}

	/**
	 * カード内の履歴情報から表示用データを作成する。
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private Hashtable<String, Object> buildHistoryData() {
		// The card holds three records written into a ring of maxHis slots; historyNextSlotBits, read as
		// a binary string, gives the slot after the newest. With maxHis 3 and nextSlot 1, the three
		// records land in slots 0, 2 and 1.
		int maxHis = DefinitionStore.getIntItem("TRADE_DISP_NUM");
		// Row 0 of val holds use amounts and row 1 charge amounts; element 3 of a TRADE definition
		// later picks the row.
		int synHis = 2;
		// 利用額・チャージ額
		int[][] val = new int[synHis][maxHis];
		// データ日付
		String[] hisDate = new String[maxHis];
		// データ種別
		String[] hisKind = new String[maxHis];
		// ローテーション カウンタ
		int k = 0;
		// 当日＋2日有効
		int pointexp2 = 0;
		// 当日＋1日有効
		int pointexp1 = 0;
		int pointtatal = 0;
		// 1回目の処理を確認
		int nextSlot = Integer.parseInt(FelicaCardManager.historyNextSlotBits, 2);
		if (nextSlot == 0) {
			// 未加工で返却
			return null;
		}
		k = nextSlot;
		// 履歴格納位置算出
		if (k == 0) {
			// Steps back one slot with wrap-around: from slot 0 it goes to maxHis - 1.
			k = maxHis - 1;
		} else {
			k--;
		}
		// 1回目のデータ日時を取り出す
		hisDate[k] = String.valueOf(FelicaCardManager.historyYear1 + 2005)
				+ "/"
				+ InputValidator.padNumber(
						FelicaCardManager.historyMonth1, 2)
				+ "/"
				+ InputValidator.padNumber(
						FelicaCardManager.historyDay1, 2)
				+ " "
				+ InputValidator.padNumber(
						FelicaCardManager.historyHour1, 2)
				+ ":"
				+ InputValidator.padNumber(
						FelicaCardManager.historyMinute1, 2);
		// 1回目の履歴種別と連番を取り出す
		hisKind[k] = InputValidator.padNumber(
				FelicaCardManager.historyKind1, 2)
				+ Integer.parseInt(
						FelicaCardManager.historySeqBits1, 2);
		// 利用額
		val[0][k] = FelicaCardManager.historyUseAmount1;
		// チャージ額
		val[1][k] = FelicaCardManager.historyChargeAmount1;
		// 履歴格納位置算出
		if (k == 0) {
			k = maxHis - 1;
		} else {
			k--;
		}
		// 2回目の履歴日時を取り出す
		hisDate[k] = String.valueOf(FelicaCardManager.historyYear2 + 2005)
				+ "/"
				+ InputValidator.padNumber(
						FelicaCardManager.historyMonth2, 2)
				+ "/"
				+ InputValidator.padNumber(
						FelicaCardManager.historyDay2, 2)
				+ " "
				+ InputValidator.padNumber(
						FelicaCardManager.historyHour2, 2)
				+ ":"
				+ InputValidator.padNumber(
						FelicaCardManager.historyMinute2, 2);
		// 2回目の履歴種別と連番を取り出す
		hisKind[k] = InputValidator.padNumber(
				FelicaCardManager.historyKind2, 2)
				+ Integer.parseInt(
						FelicaCardManager.historySeqBits2, 2);
		// 利用額
		val[0][k] = FelicaCardManager.historyUseAmount2;
		// チャージ額
		val[1][k] = FelicaCardManager.historyChargeAmount2;
		// 履歴格納位置算出
		if (k == 0) {
			k = maxHis - 1;
		} else {
			k--;
		}
		// 3回目の履歴日時を取り出す
		hisDate[k] = String.valueOf(FelicaCardManager.historyYear3 + 2005)
				+ "/"
				+ InputValidator.padNumber(
						FelicaCardManager.historyMonth3, 2)
				+ "/"
				+ InputValidator.padNumber(
						FelicaCardManager.historyDay3, 2)
				+ " "
				+ InputValidator.padNumber(
						FelicaCardManager.historyHour3, 2)
				+ ":"
				+ InputValidator.padNumber(
						FelicaCardManager.historyMinute3, 2);
		// 3回目の履歴種別と連番を取り出す
		hisKind[k] = InputValidator.padNumber(
				FelicaCardManager.historyKind3, 2)
				+ Integer.parseInt(
						FelicaCardManager.historySeqBits3, 2);
		// Slots that none of the three records filled stay null.
		val[0][k] = FelicaCardManager.historyUseAmount3;
		val[1][k] = FelicaCardManager.historyChargeAmount3;
		String[] dataCodeMapTmp;
		// 未加工履歴件数
		int dataCount = 0;
		// ローテーションカウンター
		k = 0;
		// Entries are keyed by suffix index, the same keys drawTradeList reads.
		Hashtable<String, Object> historyTmp = new Hashtable<String, Object>();
		while (k < maxHis) {
			dataCodeMapTmp = DefinitionStore.getItemList("TRADE"
					+ hisKind[k], ",");
			if (hisKind[k] == null) {
				break;
			}
			// Kind "000" writes nothing but still advances dataCount, so that index stays unused.
			if (!hisKind[k].equals("000")) {
				// A definition whose element 0 is "1" splits one record into two entries: the kind
				// in element 2 goes at dataCount and the kind in element 1 at dataCount + 1, each
				// with the amount from its own val row. Starting at 0 this fills indices 0 and 1,
				// and the two increments start the next record at 2.
				if (dataCodeMapTmp[0].equals("1")) {
					// 1件の履歴を2件に分けて格納する
					int flagNo = Integer.parseInt(DefinitionStore
							.getItemList("TRADE" + dataCodeMapTmp[1], ",")[3]);
					historyTmp.put(("trade_date_" + String.valueOf(dataCount + 1)),
							hisDate[k]);
					historyTmp.put(("charge_means_" + String.valueOf(dataCount + 1)),
							dataCodeMapTmp[1]);
					historyTmp.put(("use_val_" + String.valueOf(dataCount + 1)),
							String.valueOf(val[flagNo][k]));
					flagNo = Integer.parseInt(DefinitionStore
							.getItemList("TRADE" + dataCodeMapTmp[2], ",")[3]);
					historyTmp.put(("trade_date_" + String.valueOf(dataCount)),
							hisDate[k]);
					historyTmp.put(("charge_means_" + String.valueOf(dataCount)),
							dataCodeMapTmp[2]);
					historyTmp.put(("use_val_" + String.valueOf(dataCount)),
							String.valueOf(val[flagNo][k]));
					dataCount++;
				} else {
					// 加工なし
					int flagNo = Integer.parseInt(DefinitionStore
							.getItemList("TRADE" + hisKind[k], ",")[3]);
					historyTmp.put(("trade_date_" + String.valueOf(dataCount)),
							hisDate[k]);
					historyTmp.put(("charge_means_" + String.valueOf(dataCount)),
							hisKind[k]);
					historyTmp.put(("use_val_" + String.valueOf(dataCount)),
							String.valueOf(val[flagNo][k]));
				}
				// data_cnt holds the highest index written so far: one plain record at index 0
				// gives "0", and a split record starting at 0 gives "1".
				historyTmp.put("data_cnt", new Integer(dataCount).toString());
			}
			k++;
			dataCount++;
		}
		// 有効ポイントの加工処理
		if (FelicaCardManager.isCardReady()) {
			historyTmp.put("pointused", "1");
			int[] periods = InputValidator.computePeriodRange(FelicaCardManager.issueDate,
					FelicaCardManager.expiryDate, FelicaCardManager.limitR, FelicaCardManager.limitS);
			pointexp1 = periods[0];
			pointexp2 = periods[1];
			pointtatal = pointexp1 + pointexp2;
			historyTmp.put("point1",
					InputValidator.formatWithCommas(String.valueOf(pointexp1)));
			historyTmp.put("point2",
					InputValidator.formatWithCommas(String.valueOf(pointexp2)));
			historyTmp
					.put("pointtatal",
							InputValidator.formatWithCommas(String
									.valueOf(pointtatal)));
			// 日付加工
			CalendarDate issueDay = new CalendarDate(
					FelicaCardManager.issueDate);
			// Both period end dates come from the issue date and the current time, and are shown
			// as a year and a month-end day.
			CalendarDate nowDay = new CalendarDate(InputValidator.formatCurrentTime(0));

			CalendarDate[] range = InputValidator.computeMonthRanges(issueDay, nowDay);
			CalendarDate startDay = range[0];
			CalendarDate endDay = range[1];
			String str3 = startDay.formatWith("yyyy年M月末日");
			String str4 = endDay.formatWith("yyyy年M月末日");
			historyTmp.put("point1date", str3);
			historyTmp.put("point2date", str4);
		} else {
			historyTmp.put("pointused", "0");
			historyTmp.put("pointtatal", "0");
		}
		return historyTmp;
	}

	public void cancelWorker() {
		// Interrupts a running worker and drops it; reader mode is stopped and cancelled is set
		// whether or not a worker existed, and handleWaonCard checks that flag.
		if (this.workerThread != null) {
			this
			.workerThread.interrupt();
			this.workerThread = null;
		}
		// Reader mode the worker may have started is stopped too.
		WaonCardReader.stopReaderMode();
		WaonBalanceScreen.cancelled = true;
	}

	private Thread workerThread = null;
	/**
	 * Null after a successful load, otherwise the code passed to showErrorMessage; handleWaonCard
	 * resets it to null before each load.
	 */
	private static String errorCode = "";
	/**
	 * Set only by cancelWorker, so handleWaonCard can tell a user cancel from a finished load.
	 */
	private static boolean cancelled = false;
	/**
	 * The table the next constructed screen draws: rebuilt card history, a transaction response,
	 * or the card-read table.
	 */
	private static Hashtable resultData = null;
	/**
	 * Current page of either history list; -1 ends the paging loops in handleMainAction.
	 */
	private static int pageIndex = 0;
	/**
	 * Set from next_flg on each server page; guards the tag 1 handler on KMG310.
	 */
	private static boolean hasNextPage = false;

	/**
	 * 有効ポイントを表示。
	 * 
	 * @param dataSet
	 *            表示データ
	 * @param statusCode
	 *            状態コード
	 * @param x
	 *            描画X座標
	 * @param y
	 *            描画Y座標
	 * @return 描画後のY座標
	 */
	@SuppressWarnings("rawtypes")
	private int drawPoints(Hashtable dataSet, String statusCode, int x,
			int y) {
		// The total row appears only for status "01"; its label and value share a row, so only the
		// value's height advances y. Dated rows follow when pointused is "1": point2 first, then
		// point1, each skipped when missing or "0". Returns the Y after the last row drawn.
		if ("01".equals(statusCode)) { // 正常な場合の有効ポイントを表示
			// 有効ポイント描画（ラベルと値は同じ行）
			this.addWrappedText("ポイント数", x, y);
			String str0 = (String) dataSet.get("pointtatal");
			str0 += "ﾎﾟｲﾝﾄ";
			int usedX = this.getAvailableWidthDp()
					- this.measureTextWidth(str0) - 8;
			y += this.addWrappedText(str0, usedX, y);
		}
		String point = "";
		if ("1".equals(dataSet.get("pointused"))) {
			point = (String) dataSet.get("point2");
			if (point != null) {
				if (!"0".equals(point)) {
					this.addWrappedTextWithWidth((String) dataSet
							.get("point2date") + "まで有効", 1, x, y);
					String str0 = point
							+ "ﾎﾟｲﾝﾄ";
					int usedX = this.getAvailableWidthDp()
							- this.measureTextWidthDp(str0, 1) - 8;
					y += this.addWrappedTextWithWidth(str0, 1, usedX,
							y);
				}
			}
			point = (String) dataSet.get("point1");
			if (point != null) {
				if (!"0".equals(point)) {
					this.addWrappedTextWithWidth((String) dataSet
							.get("point1date") + "まで有効", 1, x, y);
					String str0 = point
							+ "ﾎﾟｲﾝﾄ";
					int usedX = this.getAvailableWidthDp()
							- this.measureTextWidthDp(str0, 1) - 8;
					y += this.addWrappedTextWithWidth(str0, 1, usedX,
							y);
				}
			}
		}
		return y;
	}

}
