/*
 * Builds the login screen and handles its submission. The constructor leaves at once if a session
 * exists; otherwise it fetches balances with request "32110" while an animation plays. It then
 * stacks images chosen by screen code, a password field, a visibility spinner and balance sections
 * chosen by InputValidator.status, and ends with footer buttons. onIdle action 1 sends the hashed
 * password with definition versions as "23110". It parses user_inf into the static sessionParams,
 * writes definitions, sets server time and updates or downloads images. Only then does it set
 * sessionKey, which isLoggedIn checks. Static state is shared by all instances until reset.
 */
package app.core;

import android.content.Context;

import java.util.Hashtable;

import app.auth.IdResIds;
import app.auth.WaonScreen;
import waon.app.App;
import waon.app.CampaignBanner;

public class LoginActivity extends DisplayScreen
{
	// ログイン時にロードしたワーク情報を保持する変数
	private static String sessionKey    = "00000000";
	/**
	 * Filled by parseCookie through putResponseValue and read through getResponseValue; it
	 * outlives the screen until reset clears it.
	 */
	private static Hashtable sessionParams   = new Hashtable();
	/**
	 * Overwritten by storeAccessDate each time a balance section is shown.
	 */
	private static String lastAccessDate = "00000000000000";
	private static FrameAnimation lastAnimation = null;
	public LoginActivity(String screenCode)
	{
		super("Login" + screenCode);
		// Recorded statically because onIdle action 2 reads it to choose the next screen.
		WaonScreen.currentCode = screenCode;

		// An existing session skips the whole layout and returns to the previous screen.
		if (isLoggedIn()) {
			requestBack();
			return;
		}
		
		FrameAnimation frame = (lastAnimation= new FrameAnimation());
		String pointBalance, waonBalance;
		// The finally block stops the animation loop even if the request throws.
		try {
			frame.play(0);

			//----------------
			// ポイント情報取得
			//----------------
			ConfigHolder config = new ConfigHolder();
			config.setVisible(true);
			config.setLocked(false);
			int code = TransactionManager.sendBasicRequest("32110", config);
			if (code == 0) {
				Hashtable source = TransactionManager.getLastResponseData();
				pointBalance = null;
				// The point balance is read only for status "02"; otherwise it stays null, so the
				// "02" section below cannot appear.
				if ("02".equals(InputValidator.status)) {
					pointBalance = (String)source.get("dl_enable_point_0");
					CampaignBanner.setPointBalance(pointBalance);
				}
				waonBalance = (String)source.get("dl_enable_point_1");
			} else {
				// Both balances become null, so neither balance section is shown; the banner gets
				// "-" for status "02".
				pointBalance = waonBalance = null;
				if ("02".equals(InputValidator.status)) {
					CampaignBanner.setPointBalance("-");
				}
			}
		} finally {
			frame.stopLoop();
		}
			
		// Each add call returns the height it used, and the sum stacks elements downward. An
		// unknown screen code adds no header.
		int baseY = 0;
		if (screenCode.equals("KMGZ04")) {
			baseY += addImageResource("KDFBZ3", 0, baseY);
			baseY += addPicture("KDFSZR", 0, baseY);
		} else if (screenCode.equals("KMGZ05")) {
			baseY += addImageResource("KDFBZ4", 0, baseY);
			baseY += addPicture("KDFSZM", 0, baseY);
		} else if (screenCode.equals("KMGZ07")) {
			baseY += addImageResource("KDFBZ5", 0, baseY);
			baseY += addPicture("KDFSZN", 0, baseY);
		} else if (screenCode.equals("KMGZ12")) {
			baseY += addImageResource("KDFBZ7", 0, baseY);
			baseY += addPicture("KDFSZO", 0, baseY);
		} else if (screenCode.equals("KNG001")) {
			baseY += addImageResource("KDFBZ8", 0, baseY);
			baseY += addPicture("KDFSZP", 0, baseY);
		} else if (screenCode.equals("KNG002")) {
			baseY += addImageResource("KDFBZ9", 0, baseY);
			baseY += addPicture("KDFSZQ", 0, baseY);
		} else if (screenCode.equals("KMG410")) {
			baseY += addImageResource("KDFBZ4", 0, baseY);
			baseY += addPicture("KDFSZS", 0, baseY);
		} else {
			baseY = 0;
		}
			
		// For an available width of 600 dp, (600 - 120) / 4 gives 120.
		final int labelWidth = (getAvailableWidthDp() - 120) / 4;
		baseY += addWrappedText("[ﾊﾟｽﾜｰﾄﾞ]", labelWidth, baseY);
		// Edit text id 3 is the password field that onIdle reads and that focusId selects below.
		baseY += addEditText(3, "", 1, 2, labelWidth, baseY, 200, DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"));
		
		String[] areaDesc   = new String[2];
		areaDesc[0] = App.getContext().getString(IdResIds.passwordHidden);
		areaDesc[1] = App.getContext().getString(IdResIds.passwordShown);
		// Codes pair by index with the descriptions above.
		String[] areaCode   = { "0", "1" };
		boolean[]  switchFlags = { true };
		
		baseY += addValidatedSpinner(4, areaDesc, areaCode, null, 1, labelWidth, baseY, 200, switchFlags, 1);
	
		//-------------------
		// WAON残高画面の表示
		//-------------------
		if ("02".equals(InputValidator.status) && waonBalance != null && pointBalance != null) {
			// The access date is stored only when a balance section is actually built.
			storeAccessDate();
			baseY += addPicture("KDFSX1", 0, baseY);
			baseY += addWrappedText(InputValidator.formatWithCommas(waonBalance).concat("WAON"), 0, baseY);
			baseY += addPicture("KDFSX2", 0, baseY);
			baseY += addWrappedText(InputValidator.formatWithCommas(pointBalance).concat("ﾎﾟｲﾝﾄ"), 0, baseY);
			if (DefinitionStore.hasImage("KDFS8B")) baseY += addPicture("KDFS8B", 0, baseY);
			baseY += addPicture("KDFSZT", 0, baseY);
			
			//---------------
			// ボタンの表示
			//---------------
			baseY += addHalfButton(5, "KDFCX7", "KDFCX7", "KDFCX7", 0, baseY);
			// Two blank texts add space below the button.
			baseY += addWrappedText(" ", 0, baseY);
			baseY += addWrappedText(" ", 0, baseY);
		}
	
		//-------------------
		// ポイント画面の表示
		//-------------------
		if ("03".equals(InputValidator.status) && waonBalance != null) {
			// Status "03" shows only the WAON balance.
			storeAccessDate();
			baseY += addPicture("KDFSX1", 0, baseY);
			baseY += addWrappedText(InputValidator.formatWithCommas(waonBalance).concat("WAON"), 0, baseY);
		}
		// Footer ids 1, 2 and 0 match the actions handled in onIdle.
		addFooterButton(1, "KDFMZ0", "KDFMZ1", "");
		addFooterButton(2, "KDFMZ3", "KDFMZ4", "");
		addFooterButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 3;
		setSoftKeyLabels("戻る", "");
	}
	/**
	 * Restores the initial session key and empties the parameters; lastAccessDate is kept.
	 */
	public static void reset()
	{
		sessionKey = "00000000";
		sessionParams.clear();
	}
	/**
	 * Stays false while sessionKey holds the initial value that reset and resetSessionCode assign;
	 * onIdle changes it only after a full login.
	 */
	public static boolean isLoggedIn()
	{
		return (! sessionKey.equals("00000000"));
	}
	/**
	 * A missing key makes get return null and toString throw; a null key makes Hashtable throw.
	 * Both cases yield "".
	 */
	public static String getResponseValue(String key)
	{
		try {
			return sessionParams.get(key).toString();
		} catch (Exception err) {
			return "";
		}
	}
	/**
	 * Unlike reset, leaves sessionParams intact.
	 */
	public static void resetSessionCode()
	{
		sessionKey = "00000000";
	}
	/**
	 * Persists a notice flag and the success time, and rewrites the failure date; the last
	 * argument gives the field widths 1, 14 and 14.
	 */
	public static void storeAccessDate()
	{
		lastAccessDate = InputValidator.formatCurrentTime(1);
		DefinitionStore.writeWorkArea(App.getContext(), "CNT_WAON_NOTICE_FLG",          "0",               1);
		DefinitionStore.writeWorkArea(App.getContext(), "CNT_ACCSESS_SUCCESS_DATE",     lastAccessDate,    14);
		DefinitionStore.writeWorkArea(App.getContext(), "CNT_ACCSESS_FAIL_DATE",        "00000000000000",  14);
	}
	/**
	 * Hashtable rejects a null key or value with NullPointerException.
	 */
	public static void putResponseValue(String key, String value)
	{
		sessionParams.put(key, value);
	}
	// 引用符内の "key=value;key=value" を読み取って保持する
	public static boolean parseCookie(String source)
	{
		try {
			// Takes the text between the first and last double quote. For example, x"a=1;b=2"
			// gives a->1 and b->2, and a repeated key keeps its last value.
			String body = source.substring(source.indexOf((char)(34))+1, source.lastIndexOf((char)(34)));
			int len = body.length();
			// Empty quotes count as failure, so nothing is stored.
			if (len == 0) return false;
			for (int st = 0; st < len; ) {
				int ed = body.indexOf(";", st);
				if (ed == -1) ed = len;
				int divAt = body.indexOf("=", st);
				// A segment with no "=" of its own is skipped.
				if (divAt != -1 && divAt < ed) {
					String key = body.substring(st, divAt);
					String val = body.substring(divAt + 1, ed);
					putResponseValue(key, val);
				}
				// Steps past the ';', and the loop ends after the last segment.
				st = ed + 1;
			}
			return true;
		} catch (Exception err) {
			return false;
		}
	}
	/**
	 * Dispatches on the button id: 1 logs in, 2 switches screens, 5 opens a detail link and 0 goes
	 * back.
	 */
	@Override
	public void onIdle(int action)
	{
		final Context context = App.getContext();
		if (action == 1) {
			String password = getInputText(3);
			// The field is cleared before validation, so an invalid password leaves it empty and
			// returns silently.
			setEditText(3, "");
			if (! InputValidator.isValidPassword(password)) return;
			int code;
			Hashtable responseBag;

			//----------------------
			// パスワードと各バージョンを送信
			//----------------------
			ConfigHolder config = new ConfigHolder();
			// Only the SHA-1 hex digest of the password is sent.
			config.putValue("pwd",       InputValidator.sha1Hex(password));
			config.putValue("ini_ver",   DefinitionStore.getAreaVersion(context, 0));
			config.putValue("image_ver1",DefinitionStore.getAreaVersion(context, 1));
			config.putValue("image_ver2",DefinitionStore.getAreaVersion(context, 2));
			config.putValue("image_ver3",DefinitionStore.getAreaVersion(context, 3));
			config.putValue("image_ver4",DefinitionStore.getAreaVersion(context, 4));
			config.putValue("image_ver5",DefinitionStore.getAreaVersion(context, 5));
			config.putValue("image_ver6",DefinitionStore.getAreaVersion(context, 6));
			config.setCount(0);
			config.setVisible(true);
			config.setLocked(true);
			// 0 means success and -1 exits the app; any other code leaves the screen as it is.
			code = TransactionManager.startSimpleTransaction("23110", config);
			if (code == 0) {
				responseBag = TransactionManager.getLastResponseData();

				String[] allImgDlUrl = new String[5];

				final String userInfo = (String)responseBag.get("user_inf");
				final String softVerResult = (String)responseBag.get("soft_ver_result");
				final String iniFileInfo = (String)responseBag.get("ini_file_inf");

				for (int i = 0;i < allImgDlUrl.length; i++ ) {
					allImgDlUrl[i] = (String)responseBag.get("image" + (i+1) + "_dl_url");
				}

				if (softVerResult == null) {
					// メッセージ No.33
					new MessageDialog(10, DefinitionStore.getLabeledItem("MSG_KMMZ33")).execute();
					return;
				}
				// Fills sessionParams, which getResponseValue needs for SRV_SYSTEM_TIME below.
				if (! parseCookie(userInfo)) {
					// メッセージ No.33
					new MessageDialog(10, DefinitionStore.getLabeledItem("MSG_KMMZ33")).execute();
					return;
				}
				// ini 情報を書き出す
				if (iniFileInfo != null && (! DefinitionStore.writeDefinition(context, iniFileInfo))) {
					// メッセージ No.33 - ini 書き込み失敗
					new MessageDialog(10, DefinitionStore.getLabeledItem("MSG_KMMZ33")).execute();
					return;
				}
				// The value must be a number: "" from a missing key makes parseLong throw. Integer
				// division by 1000 turns 1234567 into "1234".
				InputValidator.setServerTime(String.valueOf(Long.parseLong(getResponseValue("SRV_SYSTEM_TIME")) / 1000L));

				// The update path returns before sessionKey is set, so no session starts.
				if (VersionUpdater.isEnabledFlag(softVerResult)) {
					VersionUpdater.runUpdate();
					return;
				}
				if (! VersionUpdater.applyAll(allImgDlUrl, true)) return;
				setEditText(1, "");
				// Set last, so isLoggedIn turns true only after every earlier step has succeeded.
				sessionKey = InputValidator.formatCurrentTime(0);
				requestBack();
			} else if (code == -1) {
				requestExit();
			}
		}
		if (action == 2) {
			setSharedText(WaonScreen.currentCode);
			setEditText(3, "");
			WaonScreen act;
			// Codes KNG001 and KNG002 open KMGC10; all other codes open KMGC00.
			if (WaonScreen.currentCode != "KNG001" && WaonScreen.currentCode != "KNG002") {
				act = new WaonScreen("KMGC00");
			}else{
				act = new WaonScreen("KMGC10");
			}
			act.execute();

		}
		if (action == 5) {
			InputValidator.canInvokeApp(DefinitionStore.getAppItemString("WAON_PAY_LOGIN_PASSWORD_DETAIL_URL"));
		}
		if (action == 0) requestBack();
	}
}
