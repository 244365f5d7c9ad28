/*
 * Runs a two-step flow: the start code opens a login, and after a successful login the same
 * constructor goes on to the WAON download input screen. A registration prompt or a failed login
 * sends the user back instead. The input screen asks transaction 32110 for the downloadable amount
 * and keeps it in a static field. It shows that amount above a numeric input. onIdle then handles
 * the footer keys: Back, or Next, which checks the entry against that amount and starts
 * transaction 32120, whose result leads to completion, exit or a leave screen.
 */
package app.auth;

import app.core.ConfigHolder;
import app.core.DefinitionStore;
import app.core.DisplayScreen;
import app.core.InputValidator;
import app.core.LoginActivity;
import app.core.MessageDialog;
import app.core.TransactionManager;

// Class Description:
// 機　　能：メニュー1（KMGZ04）のログインとWAONダウンロード入力画面（KMGA00）を制御する
//--------------------------------------------------------------------------------
public class AuthStep extends DisplayScreen {
	// ダウンロード可能WAON（32110の dl_enable_point_1）
	private static String downloadable = null;

	//--------------------------------------------------------------------------------
	// Summary:
	// scode：			  画面コード
	//--------------------------------------------------------------------------------
	public AuthStep(String scode) {
		super(scode);

		// "START" becomes the login screen code; any other code is used as given.
		if(scode == "START") {
			screen = "KMGZ04";
		} else {
			screen = scode;
		}

		// The callers of KMGA00 set their own header back afterwards.
		MessageDialog.pendingCode = "KDFBZ3";

		// メニュー1 TOP画面（ログイン）
		if(screen == "KMGZ04") {
			showStartup();
		}

		// WAONダウンロード入力画面
		if(screen == "KMGA00") {
			// This check comes after the login step, so a login that switched screen to KMGA00
			// goes straight on to this input screen in the same constructor.
			showDownloadInput();
		}
	}

	//-------------------------------------------------------------
	// メニュー1 TOP(KMGZ04)
	//-------------------------------------------------------------
	private void showStartup() {
		if(InputValidator.handleRegistrationPrompt()) {
			requestBack();
			return;
		}

		new LoginActivity("KMGZ04").execute();

		// ログインに失敗した場合は前画面へ戻る
		if(!LoginActivity.isLoggedIn()) {
			requestBack();
			return;
		}
		screen = "KMGA00";								// 続けてKMGA00を表示
	}

	//-------------------------------------------------------------
	// WAONダウンロード入力画面(KMGA00)
	//-------------------------------------------------------------
	private void showDownloadInput() {
		ConfigHolder config = new ConfigHolder();
		config.setVisible(true);
		config.setLocked(false);
		// A nonzero status leaves the screen without building it, and downloadable keeps whatever
		// value it held before.
		if(TransactionManager.sendBasicRequest("32110", config) != 0) {
			requestBack();
			return;
		}
		// Kept in a static field because handleDownloadInput reads it later for the unit check and
		// the upper limit.
		downloadable = (String)TransactionManager.getLastResponseData().get("dl_enable_point_1");

		int y = addImageResource("KDFBZ3", 0, 0);
		y += addPicture("KDFSX1", 0, y);				// ダウンロード可能WAON（ログイン画面と同じ）
		y += addWrappedText(InputValidator.formatWithCommas(downloadable).concat("WAON"), 0, y);
		y += 25;
		// Field id 2 is the one focused below and read back by getInputText(2) when Next is
		// pressed.
		addEditText(2, "", 0, 1, 36, y, 274, DefinitionStore.getIntItem("INCHK_WAONDOWN_DIGIT_MAX"));

		addFooterButton(1, "KDFM0O", "KDFM0P", "");			// 次へ
		addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

		focusId = 2;
		setSoftKeyLabels("戻る","");
	}

	//================================================================================
	// コントローラ定義
	//================================================================================
	@Override
	public void onIdle(int key) {
		if(screen == "KMGA00") {
			handleDownloadInput(key);
		}
	}

	private void handleDownloadInput(int key) {
		// Keys are the footer button ids set above: 0 is Back, 1 is Next.
		if(key == 0) {
			requestBack();
		}
		if(key == 1) {
			if(!InputValidator.isAboveDlUnit(downloadable)) return;
			if(!InputValidator.isValidDownloadAmount(getInputText(2), Integer.parseInt(downloadable))) return;
			ConfigHolder config = new ConfigHolder();
			// The entry counts units: an entry of 3 with a unit of 10 is sent as dl_value "30".
			config.putValue("dl_value", String.valueOf(Integer.parseInt(getInputText(2)) * DefinitionStore.getIntItem("DL_ENABLE_VALUE_UNIT")));
			config.setCount(0);
			config.setVisible(true);
			// Any result other than 0, -1 or -4 leaves the input screen as it is.
			int result = TransactionManager.startTransaction("32120", config);
			if(result == 0) {
				new MessageDialog(100, "KMGA02").execute();		// ダウンロード完了
				requestBack();
			} else if(result == -1) {
				requestExit();
			} else if(result == -4) {
				new WaonScreen("LEAVE").execute();
			}
		}
	}
}
