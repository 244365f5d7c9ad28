/*
 * Builds and runs a family of screens chosen by a screen code: the constructor turns the aliases
 * START and LEAVE into KMGZ05 and KMGZ08, then calls the one show method that lays out that
 * screen's header, text, input fields and buttons. When a button is pressed, onIdle gets its id
 * and dispatches on the same code to a handle method. That method validates input, runs a numbered
 * transaction through TransactionManager, and opens the next screen by building a new WaonScreen
 * and calling execute. Values that must outlive one screen, such as member input, reissue input,
 * balance limits, query results and fetched rule text, are kept in static fields so the next
 * instance can read them. The previous screen code is passed through DisplayScreen.sharedText, set
 * by setSharedText before navigating, and several show methods copy it into currentCode to choose
 * their header.
 */
package app.auth;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import app.core.CardInfo;
import app.core.Completable;
import app.core.ConfigHolder;
import app.core.DefinitionStore;
import app.core.DisplayScreen;
import app.core.FelicaCardManager;
import app.core.FrameAnimation;
import app.core.InputValidator;
import app.core.LoginActivity;
import app.core.MessageDialog;
import app.core.SecureFileStore;
import app.core.TransactionManager;

import waon.app.App;
import waon.app.CampaignBanner;

// Class Description:
// 機　　能：WAON代行サービス連携の各画面の表示と入力操作を制御する
// 機能一覧：「WAON代行サービス連携」メニュー画面表示処理　他
//--------------------------------------------------------------------------------
public class WaonScreen extends DisplayScreen implements Completable {
	// 本クラス共通の変数宣言領域（staticが付加された変数については次画面でも値が共有）
	public static String currentCode = "";					   // 遷移元画面コード
	/**
	 * Eight values that handleMemberInput reads from field ids 2 to 9 of KMGB10, in this order:
	 * kanji surname, kanji name, kana surname, kana name, birthday, phone, mail address, mail
	 * permit code. The field is static so the KMGB11 instance can display the values and
	 * handleMemberRegister can send them.
	 */
	private static String[] memberInput = null;								   // 会員情報入力
	/**
	 * Filled by handleMainMenu from the 31110 response. Index 0 and 1 hold the limits before the
	 * change and index 2 and 3 the limits after it. showBalanceLimitForm reads indexes 0, 2 and 3
	 * and expects the array to be set before KMGL01 opens.
	 */
	private static String[] balanceLimits = null;							   // WAON残高上限情報
	/**
	 * Three strings from the 16110 response: the balance and two point pockets. The field is
	 * static so the KMG720 instance built after the transaction can parse them.
	 */
	private static String[] dlValues = null;										   // WAON残高照会結果
	/**
	 * Text fetched from a configured URL by handleCardMenu or handleReissueMenu just before the
	 * rule screen is opened; showRule displays it as is.
	 */
	private static String ruleText = null;											   // 説明テキスト
	/**
	 * Per instance: showCampaignList fills it and handleCampaignLink reads it on the same KMGX00
	 * screen. A list position plus one equals the button id.
	 */
	List<CardInfo> campaigns = null;							// キャンペーンリスト

	/**
	 * Six entries that handleOldWaonNumberInput reads from field ids 2 to 7. Indexes 1 and 2 are
	 * then overwritten with a full-width space, so only the number, the two kana names and the
	 * birthday come from the form.
	 */
	private static String[] reissueInput = new String[6];	   			   // 再発行申込入力情報
	/**
	 * Set from reissueInput when KMG711 is shown. handleOldWaonRegister sends it, which works
	 * because both methods run on the same instance.
	 */
	private String[] oldWaonFields = new String[6];				   				   // 再発行申込確認情報
	/**
	 * Balance, then the two point pockets, parsed from dlValues on KMG720. handleWaonBalanceResult
	 * passes the array to isWithinLimits before it sends anything.
	 */
	private int[] cardPoints = new int[3];													   // WAON残高・ポイント残高
	/**
	 * Birthday and phone accepted on KMGC00 or KMGC10. handlePasswordInput sends them again
	 * together with the new password hash.
	 */
	private static String[] birthdayTelFields = new String[2];	// 本人確認情報（パスワード入力画面用）
	/**
	 * Replaced with a new two-element array on each submit of the birthday and phone form. It is
	 * read from field ids 2 and 3.
	 */
	private static String[] birthdayTelInput = null;						   // 生年月日・電話番号入力
	
	//--------------------------------------------------------------------------------
	// Summary:
	// scode：			  画面コード
	//--------------------------------------------------------------------------------
	public WaonScreen(String scode) {
		// The superclass receives the raw code, aliases included. The screen field is resolved
		// just below.
		super(scode);
		
		// START and LEAVE are aliases. Any other code names its own screen directly and is matched
		// against the branches that follow.
		if(scode == "START") {
			screen = "KMGZ05";
		} else if(scode == "LEAVE") {
			screen = "KMGZ08";
		} else {
			screen = scode;
		}

		// 案内画面
		if(screen == "KMG100") {
			showWelcome();
		}

		// WAON代行サービス申込完了画面
		if(screen == "KMG101") {
			// Completion screens have no layout of their own. They show a message dialog keyed by
			// the screen code, and onIdle has no branch for them.
			new MessageDialog(100, screen).execute();
		}
		
		// 案内2画面
		if(screen == "KMG102") {
			showNotice();
		}
		
		// パスワード変更画面
		if(screen == "KMGB01") {
			showPasswordChangeForm();
		}
		
		// パスワード変更完了
		if(screen == "KMGB02") {
			new MessageDialog(100, screen).execute();
		}
		
		// 会員情報変更画面
		if(screen == "KMGB10") {
			showMemberInfoForm();
		}

		// 会員情報変更確認画面
		if(screen == "KMGB11") {
			showMemberInfoConfirm(memberInput);
		}

		// 会員情報変更完了画面
		if(screen == "KMGB12") {
			new MessageDialog(100, screen).execute();
		}
		
		// WAON代行サービス連携TOP画面
		if(screen == "KMGZ05") {
			// pendingCode is set before showStartup runs, so the dialog class holds it before the
			// login starts.
			MessageDialog.pendingCode = "KDFBZ4";
			showStartup();
		}
		
		// 終了画面
		if(screen == "KMGZ08") {
			showLeaveScreen();
		}

		// カード変更準備画面
		if(screen == "KMG410") {
			showCardMenu();
		}

		if(screen == "KMG411") {
			showChangeConfirm();
		}

		if(screen == "KMG412") {
			showChangeComplete();
		}
		
		if(screen == "KMG413") {
			showPersonConfirm();
		}

		// キャンペーン一覧画面
		if(screen == "KMGX00") {
			showCampaignList();
		}
		
		// バージョン案内画面
		if(screen == "KMGE00") {
			showVersionInfo();
		}
		
		// WAON上限額変更 案内画面
		if(screen == "KMGL00") {
			showChargeRuleList();
		}
		
		// WAON上限額変更画面
		if(screen == "KMGL01") {
			showBalanceLimitForm();
		}
		
		// WAON上限額変更完了メッセージ画面
		if(screen == "KMGL02") {
			new MessageDialog(100, screen).execute();
		}

		// カード関連情報メニュー
		if(screen == "KMG700") {
			 showCardInfoMenu();
		}

		// 再発行申込画面
		if(screen == "KMG710") {
			showOldWaonNumberForm();
		}

		// 再発行申込確認画面
		if(screen == "KMG711") {
			// The static reissueInput filled by handleOldWaonNumberInput on the previous KMG710
			// instance is handed over here.
			showOldWaonConfirm(reissueInput);
		}
		if(screen == "KMG712") {
			new MessageDialog(100, screen).execute();
		}
		
		// WAON残高照会画面
		if(screen == "KMG720") {
			// dlValues was filled by handleReissueMenu right before this screen was built. It must
			// not be null when KMG720 is opened.
			showWaonBalanceResult(dlValues);
		}
		
		// WAON残高照会完了画面
		if(screen == "KMG721") {
			new MessageDialog(100, screen).execute();
		}

		// 生年月日電話番号入力
		if(screen == "KMGC00" || screen == "KMGC10") {
			// Both codes share one form. The code stays in screen so that handleBirthdayInput can
			// choose KMGC11 or KMGC01 as the next screen.
			showBirthdayTelForm();
		}

		// パスワード入力
		if(screen == "KMGC01" || screen == "KMGC11") {
			// birthdayTelInput was set by handleBirthdayInput on the previous instance before this
			// screen opened.
			showPasswordConfirmForm(birthdayTelInput);
		}

		// 変更完了
		if(screen == "KMGC02" || screen == "KMGC12") {
			new MessageDialog(100, screen).execute();
		}
		
		// 説明画面
		if(screen == "rule") {
			// The rule screen is opened from handleCardMenu or handleReissueMenu, and only after
			// ruleText has been fetched successfully.
			showRule();
		}
	}

	//-------------------------------------------------------------
	// カード関連情報メニュー(KMG700)
	//-------------------------------------------------------------
	private void showCardInfoMenu() {
	    // Header
	    int y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
	    // The header returns its height. The heading picture is placed right under it, and the
	    // footer buttons do not depend on y.
	    addPicture("KDFS70", 0, y);						// カード関連情報メニュー

	    // The button ids 1 to 4 and 0 are the keys that handleReissueMenu handles for KMG700.
	    addFooterButton(1, "KDFM70", "KDFM71", "");			// 再発行申込
	    addFooterButton(2, "KDFM73", "KDFM74", "");			// WAON残高照会
	    addFooterButton(3, "KDFM76", "KDFM77", "");			// 再発行申込ルール
	    addFooterButton(4, "KDFM79", "KDFM7A", "");			// WAON再発行に関するお問い合わせ
	    addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

	    // Focus starts on the first menu button, not on the back button with id 0.
	    focusId = 1;
		setSoftKeyLabels("戻る","");	
	}

	//-------------------------------------------------------------
	// 再発行申込画面（旧WAON番号＋会員情報入力）
	//-------------------------------------------------------------
	private void showOldWaonNumberForm() {
	    int y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
	    // Each add call returns the height it used, so adding it to y places the next row. Calls
	    // whose return is not added share their row with the element that follows.
	    y += addPicture("KDFS7A", 0, y);				// 01:再発行申込画面１
	    y += 25;			

	    y += addWrappedText("旧WAON番号", 0, y);			// ラベル
	    // 旧WAON番号フィールド
	    y += addEditText(2, "", 0, 1, 36, y, 274, DefinitionStore.getIntItem("INCHK_WAONNO_DIGIT_CONST"));
	    y += 25;

	    // The label, the 姓 caption and the surname field share one row. The row is then advanced
	    // by a fixed 25 instead of a returned height.
	    addWrappedText("カナ氏名", 0, y);				// 氏名ラベル
		addWrappedText("姓", 105, y);
		// カナ氏名・姓フィールド
		addEditText(5, "", 0, 4, 128, y, 182, DefinitionStore.getIntItem("INCHK_KANASNAME_DIGIT_MAX") / 2);
		y += 25;
		addWrappedText("名", 105, y);
		// カナ氏名・名フィールド
		addEditText(6, "", 0, 4, 128, y, 182, DefinitionStore.getIntItem("INCHK_KANANAME_DIGIT_MAX") / 2);
		y += 25;

		addWrappedText("生年月日", 0, y);				// ラベル
		// 生年月日フィールド
		addEditText(7, "", 0, 1, 105, y, 205, DefinitionStore.getIntItem("INCHK_BIRTHDAY_DIGIT_CONST"));
		y += 25;

	    y += addPicture("KDFS04", 0, y);					// 案内文
	    y += 25;
	    addPicture("KDFS7B", 0, y);						// 案内文
	    
	    addFooterButton(1, "KDFM0O", "KDFM0P", "");			// 次へ
	    addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

	    // Focus starts on the number field, id 2, so typing can begin right away.
	    focusId = 2;
		setSoftKeyLabels("戻る","");	
	}

	//-------------------------------------------------------------
	// 再発行申込確認画面（旧WAON番号＋会員情報）
	//-------------------------------------------------------------
	private void showOldWaonConfirm(String[] fields) {
	    // フィールド値格納
	    oldWaonFields = fields;

	    // 氏名表示用に幅を計算
	    String displayText = "カナ氏名: ";
	    // labelWidth measures the widest label, so every value column starts at the same x.
	    // valueWidth keeps 8 more units of margin; for example, width 320 and label width 80 give
	    // 232.
	    int labelWidth = measureTextWidth(displayText);
	    int valueWidth = getAvailableWidthDp() - labelWidth - 8;

	    int y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
		y += addWrappedText("旧WAON番号:", 0, y);
		y += addWrappedText(oldWaonFields[0], 0, y);
		addWrappedText("カナ氏名:", 0, y);
		// The scroll text sits on the same row as its label, because the label's height is not
		// added to y.
		y += addScrollText(oldWaonFields[3] + "　" + oldWaonFields[4], labelWidth, y, valueWidth);

	    // 生年月日を表示用に整形
	    String formattedBirthday = oldWaonFields[5].substring(0,4) + "/" + oldWaonFields[5].substring(4,6) + "/" + oldWaonFields[5].substring(6,8);

		// formattedBirthday needs oldWaonFields[5] to hold at least eight characters, year, month
		// and day. The value reached this screen after isValidBirthday accepted it, and 19800102
		// is shown as 1980/01/02.
		y += addWrappedText("生年月日:", 0, y);
		y += addWrappedText(formattedBirthday, labelWidth, y);

	    y += 25;											// 空行
	    y += addPicture("KDFS7E", 0, y);					// 03:案内文
	    
	    // Button 1 is the one handleOldWaonRegister treats as submit. It is placed 25 below the
	    // guide picture without advancing y.
	    addHalfButton(1, "KDFC70", "KDFC71", "", getAvailableWidthDp() / 2, y + 25);	// 再発行申込
	    addFooterButton(0, "KDFM0I", "KDFM0J", "");		// 戻る

	    focusId = 1;
		setSoftKeyLabels("戻る","");	
	}

	//-------------------------------------------------------------
	// WAON残高照会画面（残高表示）
	//-------------------------------------------------------------
	private void showWaonBalanceResult(String[] dlValues) {
	    // フィールド値格納
	    cardPoints[0] = Integer.parseInt(dlValues[0]); // WAON残高（円）
	    // parseInt requires each response value to be a plain decimal integer string. A null or
	    // non-numeric value throws NumberFormatException here.
	    cardPoints[1] = Integer.parseInt(dlValues[1]); // ポイント残高1
	    cardPoints[2] = Integer.parseInt(dlValues[2]); // ポイント残高2
	    // The shown point total is the sum of both pockets; for example, 120 and 35 are shown as
	    // 155.
	    String pointTotal = String.valueOf(cardPoints[1] + cardPoints[2]);
	    int y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
	    y += addPicture("KDFS7K", 0, y);					// 01:WAON残高照会画面
	    y += 25;											// 空行
		y += addWrappedText("WAON残高",0 , y);
		y += addWrappedText(InputValidator.formatWithCommas(String.valueOf(cardPoints[0])), 0, y);
		// The point rows appear only when status is 02. Otherwise only the balance row is laid
		// out.
		if ("02".equals(InputValidator.status)) {
			y += addWrappedText("WAONﾎﾟｲﾝﾄ残高",0 , y);
			y += addWrappedText(InputValidator.formatWithCommas(pointTotal).concat("ﾎﾟｲﾝﾄ"), 0, y);
		}
		addHalfButton(1, "KDFC03", "KDFC04", "", getAvailableWidthDp() / 2, y + 25);	// 次へ
	    addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

	    focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * Lays out three masked password fields with ids 1 to 3 and a show/hide spinner with id 5. The
	 * half button with id 4 is the submit key that handlePasswordChange checks.
	 */
	private void showPasswordChangeForm() {
		// Header
		int y = addImageResource("KDFBZ4", 0, 0);
		
		// Contents
		y += addPicture("KDFSB1", 0, y);
		y += 25;
		addWrappedText("現在のﾊﾟｽﾜｰﾄﾞ", 0, y);
		y += 30;
		addEditText(1, "", 1, 2, 40, y, 200,
				DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"));
		y += 30;
		addWrappedText("新しいﾊﾟｽﾜｰﾄﾞ", 0, y);
		y += 30;
		addEditText(2, "", 1, 2, 40, y, 200,
				DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"));
		y += 30;
		addWrappedText("新しいﾊﾟｽﾜｰﾄﾞ（確認用）", 0, y);
		y += 30;
		y += addEditText(3, "", 1, 2, 40, y, 200,
				DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"));
		y += 25;

		// 選択スピン
		String[] passwordViewItems = new String[] { App.getContext().getString(IdResIds.passwordHidden),
				App.getContext().getString(IdResIds.passwordShown)};
		// The spinner value is 0 for the hidden label and 1 for the shown label. Both labels come
		// from string resources through the app context.
		String[] passwordViewValues = new String[] { "0", "1" };
		y += addValidatedSpinner(5, passwordViewItems, passwordViewValues, null, 1,
				40, y, 200, new boolean[] { true, true, true }, 3);
		y += 30;

		// Navigation
		addHalfButton(4, "KDFCB0", "KDFCB1", "", getAvailableWidthDp() / 2, y);
		addFooterButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 1;
		setSoftKeyLabels("戻る","");
	}
	
	//-------------------------------------------------------------
	// 会員情報変更（会員情報入力）(KMGB10)
	//-------------------------------------------------------------
	private void showMemberInfoForm() {
		// Header
		int y = addImageResource("KDFBZ4", 0, 0);
		
		// Contents
	    y += addPicture("KDFSBD", 0, y);
		// Header, heading picture and one blank row come before the first input row.
		y += 25;									// 空行

	    // Fields 2 to 8 are prefilled from the login response. handleMemberInput reads them back
	    // through id i+2 as memberInput[0] to [6], and spinner id 9 becomes memberInput[7].
	    addWrappedText("漢字氏名", 0, y);				// ラベル
		addWrappedText("姓", 105, y);
	    // 漢字氏名・姓フィールド
		addEditText(2, LoginActivity.getResponseValue("SBSCRBR_KNJ_SNAME"), 0, 4, 128, y, 182, DefinitionStore.getIntItem("INCHK_KNJSNAME_DIGIT_MAX") / 2);
		y += 25;
		addWrappedText("名", 105, y);
	    // 漢字氏名・名フィールド
		addEditText(3, LoginActivity.getResponseValue("SBSCRBR_KNJ_NAME"), 0, 4, 128, y, 182, DefinitionStore.getIntItem("INCHK_KNJNAME_DIGIT_MAX") / 2);
		y += 25;

		addWrappedText("カナ氏名", 0, y);
		addWrappedText("姓", 105, y);
	    // カナ氏名・姓フィールド
		addEditText(4, LoginActivity.getResponseValue("SBSCRBR_KNA_SNAME"), 0, 4, 128, y, 182, DefinitionStore.getIntItem("INCHK_KANASNAME_DIGIT_MAX") / 2);
		y += 25;
		addWrappedText("名", 105, y);
	    // カナ氏名・名フィールド
		addEditText(5, LoginActivity.getResponseValue("SBSCRBR_KNA_NAME"), 0, 4, 128, y, 182, DefinitionStore.getIntItem("INCHK_KANANAME_DIGIT_MAX") / 2);
		y += 25;

	    addWrappedText("生年月日", 0, y);					// ラベル
	    // 生年月日フィールド
		y += addEditText(6, LoginActivity.getResponseValue("BIRTHDAY"), 0, 1, 105, y, 205, DefinitionStore.getIntItem("INCHK_BIRTHDAY_DIGIT_CONST"));

		// The birthday field's height was added above, so the guide picture comes next and the
		// phone row follows it.
		y += addPicture("KDFS04", 0, y);						// 案内文
	    addWrappedText("電話番号", 0, y);					// ラベル
	    // 電話番号フィールド
		y += addEditText(7, LoginActivity.getResponseValue("MOBILE_TEL_NO_REF"), 0, 1, 105, y, 205, DefinitionStore.getIntItem("INCHK_TELNO_DIGIT_MAX"));

		y += addPicture("KDFS05", 0, y);						// 案内文
		y += 25;
	    // The mail address field starts at x 0 under its own label row and uses a width of 310.
	    y += addWrappedText("ﾒｰﾙｱﾄﾞﾚｽ", 0, y);					// ラベル
	    // ﾒｰﾙｱﾄﾞﾚｽフィールド
		y += addEditText(8, LoginActivity.getResponseValue("MAIL_ADD_MOBILE"), 0, 2, 0, y, 310, DefinitionStore.getIntItem("INCHK_MAILADR_DIGIT_MAX"));
		
		// スピン設定
		String[] items = new String[] {"",""};
		String[] vals = new String[] {"",""};
		boolean[] enabled = new boolean[] { false, true };
		// Item labels and values come from configuration. The values are the integer permit codes
		// turned into strings, and handleMemberRegister later puts a 0 in front of them.
		items[0] = DefinitionStore.getAppItemString("MAIL_PERMITOK_STR");
		items[1] = DefinitionStore.getAppItemString("MAIL_PERMITNG_STR");
		vals[0] = Integer.toString(DefinitionStore.getIntItem("MAIL_PERMITOK_CODE"));
		vals[1] = Integer.toString(DefinitionStore.getIntItem("MAIL_PERMITNG_CODE"));
		y += addPicture("KDFS07", 0, y);							// 案内文
		// MAIL_PERMIT_DIV 01 passes 1 and 00 passes 2 as the spinner's initial argument. Any other
		// value adds no spinner, so field 9 does not exist on the form.
		if(LoginActivity.getResponseValue("MAIL_PERMIT_DIV").equals("01")) {	// 許可
			addSpinnerWithFlags(9, items, vals, 1, 137, y, 173, enabled, 0);
		} else if(LoginActivity.getResponseValue("MAIL_PERMIT_DIV").equals("00")) {	// 非許可
			addSpinnerWithFlags(9, items, vals, 2, 137, y, 173, enabled, 0);
		}

		// Navigation
		addFooterButton(1, "KDFM0O", "KDFM0P", "");	// 次へ(共通)
		addFooterButton(0, "KDFM0I", "KDFM0J", "");	// 戻る
		
		// Softkeys
		focusId = 2;
		setSoftKeyLabels("戻る","");
	}

	/**
	 * Stores the array in the static field, which is a no-op when the constructor passes the same
	 * static array, then shows each entry in input order.
	 */
	private void showMemberInfoConfirm(String[] memberInput) {
		// フィールド値を格納
		WaonScreen.memberInput = memberInput;
			
		String displayText = "";
		int valueWidth = 0;
		// 漢字氏名
		displayText = "漢字氏名: ";
		int labelWidth = measureTextWidth(displayText);
		// The value width leaves 8 units of right margin after the widest label. Both name rows
		// use it so long names scroll instead of wrapping.
		valueWidth = getAvailableWidthDp() - labelWidth -8;
			
		// Header
		int y = addImageResource("KDFBZ4", 0, 0);
		// Contents
	    y += addPicture("KDFSBB", 0, y);
		y += 25;									// 空行
		addWrappedText("漢字氏名:", 0, y);
		y += addScrollText(memberInput[0]+"　"+memberInput[1], labelWidth, y, valueWidth);

		// カナ氏名
		addWrappedText("カナ氏名:", 0, y);
		y += addScrollText(memberInput[2]+"　"+memberInput[3], labelWidth, y, valueWidth);
		// 生年月日
		int labelMargin = 0;
		// memberInput[4] has passed isValidBirthday and is cut at 4 and 6 into year/month/day, so
		// 19800102 is shown as 1980/01/02.
		String formattedMyBirthday = memberInput[4].substring(0,4) + "/" + memberInput[4].substring(4,6) + "/" + memberInput[4].substring(6,8);
		addWrappedText("生年月日:", labelMargin, y);
		y += addWrappedText(formattedMyBirthday, labelWidth, y);

		// 電話番号
		addWrappedText("電話番号:", labelMargin, y);
		y += addWrappedText(memberInput[5], labelWidth, y);
		// ﾒｰﾙｱﾄﾞﾚｽ
		y += addWrappedText("ﾒｰﾙｱﾄﾞﾚｽ:", labelMargin, y);
		// The address gets its own full-width row below its label, with a leading space added.
		y += addScrollText(" " + memberInput[6], 0, y, getAvailableWidthDp() -8);
		String mailPermitText = "";
		// A permit value of 1 or 0 selects the configured wording. Any other value leaves the text
		// empty, but the label row is still drawn.
		if(memberInput[7].equalsIgnoreCase("1")) {						// 許可
			mailPermitText = DefinitionStore.getAppItemString("MAIL_PERMITOK_STR");
		} else if(memberInput[7].equalsIgnoreCase("0")){				// 非許可
			mailPermitText = DefinitionStore.getAppItemString("MAIL_PERMITNG_STR");
		}

		addWrappedText("お得な情報:", labelMargin, y);
		labelWidth = measureTextWidth("お得な情報: ");
		addWrappedText(mailPermitText, labelWidth, y);
		// Navigation
		addHalfButton(1, "KDFCB0","KDFCB1","", getAvailableWidthDp()/2, y+50);	// 次へ (共通)
		// Button 1 above sends the change in handleMemberRegister, and id 0 goes back.
		addFooterButton(0, "KDFM0I", "KDFM0J", "");	// 戻る
		
		// Softkeys
		focusId = 1;
		setSoftKeyLabels("戻る","");	
	}
	
	/**
	 * Picks the header image from the caller code in sharedText. An unknown caller gets no header,
	 * and the content starts at y 0.
	 */
	private void showBirthdayTelForm() {
		int y;
		int labelMargin = 0;
		// currentCode is static, so overwriting it here also changes what later screens read from
		// it.
		currentCode = DisplayScreen.sharedText;

		// Header
		if(currentCode.equals("KMGZ04")){
			y = addImageResource("KDFBZ3", 0, 0);
		} else if(currentCode.equals("KMGZ05") || currentCode.equals("KMG410")) {
			y = addImageResource("KDFBZ4", 0, 0);
		} else if(currentCode.equals("KMGZ07")) {
			y = addImageResource("KDFBZ5", 0, 0);
		} else if(currentCode.equals("KMGZ11")) {
			y = addImageResource("KDFBZ6", 0, 0);
		} else if(currentCode.equals("KMGZ12")) {
			y = addImageResource("KDFBZ7", 0, 0);
		} else if(currentCode.equals("KNG001")) {
			y = addImageResource("KDFBZ8", 0, 0);
		} else if(currentCode.equals("KNG002")) {
			y = addImageResource("KDFBZ9", 0, 0);
		} else {
			y = 0;
		}

		// Contents
	    y += addPicture("KDFSC0", 0, y);
		y += 25;									// 空行
		addWrappedText("生年月日", labelMargin, y);
		// 本人生年月日入力
		y += addEditText(2, "", 0, 1, 105, y, 166, DefinitionStore.getIntItem("INCHK_BIRTHDAY_DIGIT_CONST"));				
		
		// Field ids 2 and 3 are read back by handleBirthdayInput as birthdayTelInput[0] and [1].
		y += addPicture("KDFS04", 0, y);
		y += 25;
		addWrappedText("電話番号", labelMargin, y);
		// 本人電話番号入力
		y += addEditText(3, "", 0, 1, 105, y, 166, DefinitionStore.getIntItem("INCHK_TELNO_DIGIT_MAX"));				
		addPicture("KDFS05", 0, y);

		// Navigation
		addFooterButton(1, "KDFM0O", "KDFM0P", "");			// 次へ（共通）
		addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

		// Softkeys
		focusId = 2;
		setSoftKeyLabels("戻る","");	
	}

	/**
	 * Keeps the birthday and phone accepted by handleBirthdayInput for the send in
	 * handlePasswordInput. The header is then chosen from the shared code in the same way as
	 * showBirthdayTelForm.
	 */
	private void showPasswordConfirmForm(String[] fields) {
		birthdayTelFields = fields;
		int y;
		currentCode = DisplayScreen.sharedText;
		
		// Header
		if(currentCode.equals("KMGZ04")){
			y = addImageResource("KDFBZ3", 0, 0);
		} else if(currentCode.equals("KMGZ05") || currentCode.equals("KMG410")) {
			y = addImageResource("KDFBZ4", 0, 0);
		} else if(currentCode.equals("KMGZ07")) {
			y = addImageResource("KDFBZ5", 0, 0);
		} else if(currentCode.equals("KMGZ11")) {
			y = addImageResource("KDFBZ6", 0, 0);
		} else if(currentCode.equals("KMGZ12")) {
			y = addImageResource("KDFBZ7", 0, 0);
		} else if(currentCode.equals("KNG001")) {
			y = addImageResource("KDFBZ8", 0, 0);
		} else if(currentCode.equals("KNG002")) {
			y = addImageResource("KDFBZ9", 0, 0);
		} else {
			y = 0;
		}
		
		// Contents
		y += addPicture("KDFSC1", 0, y);
		y += 25;									// 空行
		//明細エリア
		addWrappedText("新ﾊﾟｽﾜｰﾄﾞ", 0, y);
		y += 30;
		// 新ﾊﾟｽﾜｰﾄﾞ入力
		addEditText(1, "", 1, 2, 40, y, 200, DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"));
		y += 30;

		addWrappedText("新ﾊﾟｽﾜｰﾄﾞ確認", 0, y);
		y += 30;
		// 新ﾊﾟｽﾜｰﾄﾞ確認入力
		y += addEditText(2, "", 1, 2, 40, y, 200, DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"));
		y += 25;
		//スピン
		String[] passwordViewItems = {App.getContext().getString(IdResIds.passwordHidden),
												App.getContext().getString(IdResIds.passwordShown)};
		String[] passwordViewValues =  {"0", "1"};		
		// Spinner id 4 sits below the two masked fields with ids 1 and 2. The half button with id
		// 3 is the submit key that handlePasswordInput checks.
		y += addValidatedSpinner(4, passwordViewItems, passwordViewValues, null, 1, 40, y, 200, new boolean[] { true, true }, 2);
		y += 30;

		// Navigation		
		addHalfButton(3, "KDFCC0","KDFCC1","", getAvailableWidthDp()/2, y);	// 変更
		addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

		// Softkeys
		focusId = 1;
		setSoftKeyLabels("戻る","");	
	}

	/**
	 * A header is drawn only for callers KMGZ05 and KMGZ10. Any other caller starts the content at
	 * y 0.
	 */
	private void showVersionInfo() {
		int y;
		currentCode = DisplayScreen.sharedText;
		
		// Header
		if(currentCode.equals("KMGZ05")){
			y = addImageResource("KDFBZ4", 0, 0);
		} else if(currentCode.equals("KMGZ10")){
			y = addImageResource("KDFBZ6", 0, 0);
		} else {
			y = 0;
		}
		// Contents
		y += addPicture("KDFSE0", 0, y);
		y += 25;												// 空行

		String displayText = null;
		// Status 02 and 03 each choose a label. Any other status calls showErrorAndExit before the
		// rest of the layout.
		if("02".equals(InputValidator.status)) {
			displayText = "ﾓﾊﾞｲﾙWAONﾊﾞｰｼﾞｮﾝ";
			// The x that centers the text is (available width - text width) / 2; for example, 320
			// and 200 give 60.
			y += addWrappedText(displayText, (getAvailableWidthDp() - measureTextWidth(displayText)) / 2, y);
		} else if(!"03".equals(InputValidator.status)) {
			InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
		} else {
			displayText = "ﾓﾊﾞｲﾙJMB WAONﾊﾞｰｼﾞｮﾝ";
			y += addWrappedText(displayText, (getAvailableWidthDp() - measureTextWidth(displayText)) / 2, y);
		}
		// The fixed string is centered in the same way, on the row below the label.
		displayText = "x02.27.04";
		addWrappedText(displayText, (getAvailableWidthDp() - measureTextWidth(displayText)) / 2, y);

		// Navigation
		addFooterButton(0, "KDFM00", "KDFM01", "");			// ﾒﾆｭｰ（共通）
	
		// Softkeys
		focusId = 0;
		// id 0 is the only button. handleVersionInfo exits the app when it is pressed.
		setSoftKeyLabels("ﾒﾆｭｰ","");
	}
	
	//--------------------------------------------------------------------------------
	// WAON上限額変更 案内画面(KMGL00)
	//--------------------------------------------------------------------------------
	private void showChargeRuleList() {
		int y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
	    y += addPicture("KDFSL3", 0, y);				// 01:WAON上限額変更 案内画面
	    // The rule count is stored as a string in configuration. parseInt throws if it is not an
	    // integer, and a count of 0 adds no rule buttons.
	    int max = Integer.parseInt(DefinitionStore.getAppItemString("WEB_BALANCE_MAX_CHNG_RULE_NUM"));

		// Rule buttons take ids 3 and up and show TITLE1 onward. handleRuleUrlResult maps id r to
		// URL(r-2), so id 3 opens URL1, matching TITLE1.
		for(int i = 0; i < max; i++) {
			y += addButton(3 + i, DefinitionStore.getAppItemString("WEB_BALANCE_MAX_CHNG_RULE_TITLE" + (i+1)), 0, y);
		}
		y += 50;
		// The next button has id 1 and the second half button has id 2. handleRuleUrlResult treats
		// id 2 the same as the footer back button, id 0.
		y += addHalfButton(1, "KDFC06","KDFC07","", getAvailableWidthDp() / 2, y);	// 次へ (共通)
		y += 5;
		addHalfButton(2, "KDFC09","KDFC0A","", getAvailableWidthDp() / 2, y);	// 戻る
	    addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

	    focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	//--------------------------------------------------------------------------------
	// WAON上限額変更画面(KMGL01)
	//--------------------------------------------------------------------------------
	private void showBalanceLimitForm() {
		// Reads balanceLimits, which handleMainMenu filled before KMGL00 opened. A null array or
		// entry here fails on display.
		int y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
	    y += addPicture("KDFSL1", 0, y);				// 03:WAON上限額変更画面
	    y += 25;			

	    // 現在のWAON上限額
	    y += addWrappedText("現在WAON上限額", 0, y);
	    // Index 0 is the current limit, and indexes 2 and 3 are the limits after the change. Index
	    // 1 is not shown.
	    y += addWrappedText(InputValidator.formatWithCommas(balanceLimits[0]).concat("円"), 20, y);
	    // 変更後WAON上限額
	    y += addWrappedText("変更後WAON上限額", 0, y);
	    y += addWrappedText(InputValidator.formatWithCommas(balanceLimits[2]).concat("円"), 20, y);
	    // 変更後一回チャージ限度額
	    y += addWrappedText("変更後1回チャージ限度額", 0, y);
	    y += addWrappedText(InputValidator.formatWithCommas(balanceLimits[3]).concat("円"), 20, y);
	    y += 25;			
		addHalfButton(1, "KDFCP0","KDFCP1","", getAvailableWidthDp() / 2, y);	// 次へ (共通)
	    addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

	    focusId = 1;
		setSoftKeyLabels("戻る","");
	}


	//-------------------------------------------------------------
	// キャンペーン一覧表示（キャンペーン一覧取得）(KMGX00)
	//-------------------------------------------------------------
	private void showCampaignList() {
		// currentCode records the caller code, the same way as the other screens that read
		// sharedText.
		currentCode = DisplayScreen.sharedText;

		int y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
	    y += addPicture("KDFSX7", 0, y);					// キャンペーン一覧
	    y += 25;											// 空行
	    // If the feed call throws, campaigns remains this empty list, so a later
	    // handleCampaignLink never sees the list from an earlier visit.
	    campaigns = new ArrayList<CardInfo>();

	    try {
	    	// アニメーションの開始
	    	FrameAnimation anm = new FrameAnimation();
	        // The animation plays while the feed is fetched and parsed, and stopLoop runs once
	        // parseFeedItems returns.
	        anm.play(0);

			// キャンペーン情報URLからフィード解析
			String url = DefinitionStore.getAppItemString("CAMPAIGN_INFO_URL");
			int dispMax = DefinitionStore.getIntItem("CAMPAIGN_INFO_DISP_LIMIT");

			campaigns = TransactionManager.parseFeedItems(url, dispMax);
	        anm.stopLoop();

	        // On a transport error, the banner is cleared and errorMessage is reset to null so
	        // that setMessageForResultCode's result can be seen. A null result becomes an empty
	        // string for the dialog, then the screen goes back.
	        if(TransactionManager.resultCode != 0) {
				CampaignBanner.instance.showTelop(new ArrayList<CardInfo>());	// 表示テロップをクリア
				TransactionManager.errorMessage = null;
				TransactionManager.setMessageForResultCode(TransactionManager.resultCode);
				if(TransactionManager.errorMessage == null) {
					TransactionManager.errorMessage = "";
				}
				new MessageDialog(10, TransactionManager.errorMessage).execute();
				requestBack();
				return;
	        }

	        // A feed parse error is reported apart from the transport result, with a fixed message
	        // code. The screen then goes back without drawing the list.
	        if(TransactionManager.feedErrorCode != 0) {
				CampaignBanner.instance.showTelop(new ArrayList<CardInfo>());	// 表示テロップをクリア
				InputValidator.showErrorMessage("KMMZ70");
				requestBack();
				return;
	        }

	        // sdf1 parses each item's code as a date. sdf2 writes year, month and day without zero
	        // padding, with the 年, 月 and 日 suffixes in Japanese locale. A parse failure throws
	        // ParseException, which the catch below handles.
	        DateFormat sdf1 = TransactionManager.createDateFormat();
	        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy'年'M'月'd'日'", Locale.JAPAN);

			// 取得したキャンペーン情報を一覧表示
			for(CardInfo campaign : campaigns) {
				// The button id is the index plus one, so id 0 stays the back button. indexOf
				// returns the first equal element, so ids follow positions as long as items are
				// distinct.
				int category = campaigns.indexOf(campaign) + 1;	// IDをインデックスと一致させる
				String target = campaign.getSubtitle();
				String date = sdf2.format(sdf1.parse(campaign.getCode()));
				String title = campaign.getLabel();

				y += addWrappedTextWithWidth(date, 3, 0, y);			// 日付
				y += addPicture("KDFBZA", 0, y);						// ライン
				y += addWrappedTextWithWidth(target, 2, 0, y);
				y += addPicture("KDFBZA", 0, y);						// ライン
				y += addWrappedTextWithWidth(title, 3, 0, y);
				y += addHalfButton(category, "KDFCX7", "KDFCX7", "KDFCX7", 0, y);
				// Two empty rows add spacing between entries.
				y += addWrappedTextWithWidth("", 3, 0, y);
				y += addWrappedTextWithWidth("", 3, 0, y);
			}
			
			// 表示テロップを更新
			CampaignBanner.instance.showTelop(campaigns);
	    } catch (Exception e) {
			// Any exception clears the banner, shows the fixed error message and goes back,
			// leaving campaigns as it was when the exception occurred.
			CampaignBanner.instance.showTelop(new ArrayList<CardInfo>());	// 表示テロップをクリア
			InputValidator.showErrorMessage("KMMZ70");
			requestBack();
			return;
	    }
			    
	    // Navigation
	    addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る

	    focusId = 0;
		setSoftKeyLabels("戻る","");
	}

	//-------------------------------------------------------------
	// ログイン（会員確認）(KMGZ05)
	//-------------------------------------------------------------
	private void showStartup() {
		// 初期化処理
		if(InputValidator.handleRegistrationPrompt()) {
			// A true result from handleRegistrationPrompt returns before the login, so no layout
			// is built.
			requestBack();
			return;
		}
		
		// WAON代行：ログイン
		new LoginActivity("KMGZ05").execute();
		
		// ログインに失敗した場合は前画面へ戻る
		if(!LoginActivity.isLoggedIn()) {
			// A failed login goes back before the menu is drawn.
			requestBack();
			return;
		}

		addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ

		// Footer definitions
		addFooterButton(7, "KDFMg1", "", "");				// キャンペーン一覧
		// The footer ids 1 to 9 and 0 are the keys handleMainMenu dispatches for KMGZ05.
		addFooterButton(1, "KDFMg2", "", "");				// パスワード変更
		addFooterButton(2, "KDFMg3", "", "");				// 会員情報変更
		addFooterButton(3, "KDFMg4", "", "");				// カード変更準備
		addFooterButton(4, "KDFMg5", "", "");				// WAON代行請求メニュー
		addFooterButton(5, "KDFMg6", "", "");				// カード関連情報メニュー
		addFooterButton(6, "KDFMg7", "", "");				// WAON上限額変更
		addFooterButton(8, "KDFMfU", "", "");				// 案内画面(KMGE00)
		addFooterButton(9, "KDFMfV", "", "");				// 案内画面(KMG102)
		addFooterButton(0, "KDFM00", "", "");				// ﾒﾆｭｰ(共通)
		
		// Softkeys
		focusId = 1;
		setSoftKeyLabels("ﾒﾆｭｰ","");
	}
	
	//-------------------------------------------------------------
	// 終了(KMGZ08)
	//-------------------------------------------------------------
	private void showLeaveScreen() {
		// currentCode becomes KMGZ08, so handleInquiryMenu can pass it on as sharedText to KMG102,
		// whose showNotice then picks the matching picture.
		currentCode = screen;

		// Footer definitions
		addPicture("KDFSZ8", 0, 0);
		addFooterButton(1, "KDFMi0", "KDFMi1", "");			// 案内画面へ
		addFooterButton(0, "KDFMi3", "KDFMi4", "");				// お問い合わせ
		
		// Softkeys
		focusId = 1;
		setSoftKeyLabels("","終了");
	}

	//--------------------------------------------------------------------------------
	// RULEの表示(rule)
	//--------------------------------------------------------------------------------
	private void showRule() {
		// ruleText is the text fetched by the handler that opened this screen. The soft key is the
		// only navigation.
		addLabel(ruleText, 3, 0, 0);		// RULE画面

		// Softkeys
		setSoftKeyLabels("戻る","");
	}

	//--------------------------------------------------------------------------------
	// ログイン(KMG100)
	//--------------------------------------------------------------------------------
	private void handleWelcome(int result) {
		// id 0 goes back and id 1 sends the application. Other ids do nothing.
		if(result == 0) {
			requestBack();
		}

		if(result == 1) {
			// The holder carries no values. setVisible(false) is used here, whereas the other
			// transactions in this class pass true.
			ConfigHolder chs = new ConfigHolder();
			chs.setCount(0);
			chs.setVisible(false);
		
			// 電文コードの決定
			String tranCode;
			// The status chooses the transaction code: 02 gives 20110 and 03 gives 20150. Any
			// other status calls showErrorAndExit.
			if("02".equals(InputValidator.status)) {
				tranCode = "20110";
			} else if("03".equals(InputValidator.status)) {
				tranCode = "20150";
			} else {
				InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
				tranCode = null;
			}
			
			// Result 0 opens the completion screen KMG101. Result -1 shows KMGZ08 when
			// areAllFlagsValid is false and then exits. Result -4 opens LEAVE, which resolves to
			// KMGZ08.
			int resultCode = TransactionManager.startTransaction(tranCode, chs);
			if(resultCode == 0) {
				new WaonScreen("KMG101").execute();
			} else if(resultCode == -1) {
				// 接続または通信エラーの場合は、アプリを終了する
				if(!InputValidator.areAllFlagsValid()) {
					new WaonScreen("KMGZ08").execute();
				}
				requestExit();
			} else if(resultCode == -3) {
			} else if(resultCode == -4) {
				// セッションエラーの場合
				new WaonScreen("LEAVE").execute();
			}
		}
	}
	
	
	//--------------------------------------------------------------------------------
	// 案内画面(KMG102)
	//--------------------------------------------------------------------------------
	private void handleNotice(int result) {
		// id 0 goes back and id 1 moves on to KMG100.
		if(result == 0) {
			requestBack();
		}
		if(result == 1) {
			new WaonScreen("KMG100").execute();
		}
	}
	
	//--------------------------------------------------------------------------------
	// パスワード変更(KMGB01)
	//--------------------------------------------------------------------------------
	private void handlePasswordChange(int result) {
		if(result == 0) {
			requestBack();
		}
		// Key 4 is the half button. All three fields are read and then cleared before validation,
		// so rejected input has to be typed again.
		if(result == 4) {
			// 入力情報を取得
			String[] inputFields = new String[3];
			for(int i = 0; i < inputFields.length; i++) {
				inputFields[i] = getInputText(i + 1);
				setEditText(i + 1, "");
			}
			// バリデーション
			if (!InputValidator.isValidPasswordChange(
					inputFields[0], inputFields[1], inputFields[2]))
				return;

			// Recompose and send
			ConfigHolder chs = new ConfigHolder();
			// Only the sha1Hex digests of the current and new password are sent. The confirmation
			// entry is used only by the validation above.
			chs.putValue("pre_pwd", InputValidator.sha1Hex( inputFields[0] ) );
			chs.putValue("new_pwd", InputValidator.sha1Hex( inputFields[1] ) );
			chs.setCount(0);
			chs.setVisible(true);
			
			// Result 0 opens KMGB02 and -1 exits. Other codes leave the form open with its fields
			// empty.
			int code = TransactionManager.startSimpleTransaction("13110", chs);
			if (code == 0) {
				// パスワード変更完了メッセージ
				new WaonScreen("KMGB02").execute();
			}
			

			if (code == -1) {
				requestExit();
			}
		}
	}
	
	//--------------------------------------------------------------------------------
	// 会員情報変更（会員情報入力）(KMGB10)
	//--------------------------------------------------------------------------------
	private void handleMemberInput(int result) {
		if(result == 0) {
			requestBack();
		}

		if(result == 1) {
			// 入力情報を取得
			memberInput = new String[8];
			for(int i = 0; i < 8; i++) {
				// 画面IDに２加算
				memberInput[i] = getInputText(i + 2);
			}
			// バリデーション
			if(!InputValidator.isValidKanjiShortName(memberInput[0])) {
				return;
			}
			if(!InputValidator.isValidKanjiFullName(memberInput[1])) {
				return;
			}
			if(!InputValidator.isValidKanaShortName(memberInput[2])) {
				return;
			}
			if(!InputValidator.isValidKanaName(memberInput[3])) {
				return;
			}
			if(!InputValidator.isValidBirthday(memberInput[4])) {
				return;
			}
			if(!InputValidator.isValidPhoneNumber(memberInput[5])) {
				return;
			}
			if(!InputValidator.isValidEmail(memberInput[6])) {
				return;
			}
			// The checks run in field order, and the first failure returns. A birthday that fails
			// isAdultBirthday goes to RegistrationScreen KMG008 with this screen shared, instead
			// of to the confirm screen.
			if(!InputValidator.isAdultBirthday(memberInput[4])) {
				setSharedText(screen);
				new RegistrationScreen("KMG008").execute();
			} else {					
				// 会員情報変更確認画面
				new WaonScreen("KMGB11").execute();
			}
		}
	}

	//--------------------------------------------------------------------------------
	// 会員情報変更（会員情報登録）(KMGB11)
	//--------------------------------------------------------------------------------
	private void handleMemberRegister(int result) {
		if(result == 0) {
			requestBack();
		}

		if(result == 1) {
			ConfigHolder chs = new ConfigHolder();
			// Field names follow memberInput's order, from the kanji surname in index 0 to the
			// permit code in index 7.
			chs.putValue("knj_sname", memberInput[0]);
			chs.putValue("knj_name", memberInput[1]);
			chs.putValue("kana_sname", memberInput[2]);
			chs.putValue("kana_name", memberInput[3]);
			chs.putValue("birthday", memberInput[4]);
			chs.putValue("tel_no", memberInput[5]);
			chs.putValue("mail_add_mobile", memberInput[6]);
			// The permit code gets a leading 0; for example, 1 becomes 01, the same two-digit form
			// as the MAIL_PERMIT_DIV values compared in showMemberInfoForm.
			chs.putValue("mail_permit", "0" + memberInput[7]);
			chs.setCount(0);
			chs.setVisible(true);
			
			// On success, the user_inf value of the response goes to LoginActivity.parseCookie. A
			// false result ends the app before KMGB12 opens.
			int code = TransactionManager.startSimpleTransaction("14110", chs);
			if(code == 0) {
				// 受信データをオブジェクトに挿入
				boolean cookieParsed = LoginActivity.parseCookie(
						(String)TransactionManager.getLastResponseData().get("user_inf"));
				if(!cookieParsed) {
					InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
				}
				// 会員情報登録完了
				new WaonScreen("KMGB12").execute();
			}
			if(code == -1) {
				requestExit();
			}
		}
	}
	
	//--------------------------------------------------------------------------------
	// 終了(KMGE00)
	//--------------------------------------------------------------------------------
	private void handleVersionInfo(int result) {
		// Any id other than 0 is ignored on this screen.
		if(result == 0) {
			// アプリケーションの終了
			requestExit();
		}
	}

	//--------------------------------------------------------------------------------
	// WAON上限額変更 案内画面(KMGL00)
	//--------------------------------------------------------------------------------
	private void handleRuleUrlResult(int result) {
		// ids 0 and 2 go back and id 1 opens KMGL01. Any other id opens the rule URL at index
		// result - 2; for example, id 4 opens URL2.
		if(result == 0 || result == 2) {
			requestBack();
		}
		else if(result == 1) {
			// WAON上限額変更画面
			new WaonScreen("KMGL01").execute();
		} else {
			String url = DefinitionStore.getAppItemString("WEB_BALANCE_MAX_CHNG_RULE_URL" + (result - 2));
			InputValidator.canInvokeApp(url);
		}
	}

	//--------------------------------------------------------------------------------
	// WAON上限額変更画面(KMGL01)
	//--------------------------------------------------------------------------------
	private void handleBalanceLimitForm(int result) {
		if(result == 0) {
			requestBack();
		}
		if(result == 1) {
			ConfigHolder chs = new ConfigHolder();
			chs.setCount(0);
			chs.setVisible(true);

			// Transaction 31120 sends an empty holder. On success, parseCookie reloads the user
			// data before the completion screen KMGL02 opens.
			int resultCode = TransactionManager.startTransaction("31120", chs);
			if(resultCode == 0) {
				// 受信データをオブジェクトに挿入
				boolean cookieParsed = LoginActivity.parseCookie(
						(String)TransactionManager.getLastResponseData().get("user_inf"));
				if(!cookieParsed) {
					InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
				}
				// WAON上限額変更完了画面
				new WaonScreen("KMGL02").execute();
			} else if(resultCode == -1) {
				requestExit();
			}
		}
	}

	//--------------------------------------------------------------------------------
	// キャンペーン一覧(KMGX00)
	//--------------------------------------------------------------------------------
	private void handleCampaignLink(int result) {
		if(result == 0) {
			requestBack();
		} else {
			// result - 1 turns the button id back into a list index. A null or blank note opens
			// about:blank instead.
			CardInfo details = campaigns.get(result - 1);	// IDはインデックスと一致させる
			
			String url = details.getNote();
			if(url == null || "".equals(url.trim())) {
				url = "about:blank";
			}
			
			InputValidator.canInvokeApp(url);
		}
	}
	
	//--------------------------------------------------------------------------------
	// メニュー画面(KMGZ05)
	//--------------------------------------------------------------------------------
	private void handleMainMenu(int result) {
		// id 0 exits the app. ids 1 to 9 match the footer buttons built in showStartup.
		if(result == 0) {
			requestExit();
		}
		if(result == 1) {
			// パスワード変更画面
			new WaonScreen("KMGB01").execute();
		}
		if(result == 2) {
			// 会員情報変更画面
			new WaonScreen("KMGB10").execute();
		}
		if(result == 3) {
			// カード変更準備画面
			new WaonScreen("KMG410").execute();
		}
		if(result == 4) {
			// WAON代行請求メニュー
			setSharedText(screen);
			// setSharedText(screen) on the line above lets the request screen know it was opened
			// from KMGZ05.
			new WaonBalanceScreen("KMGD00").execute();
		}
		if(result == 5) {
			// カード関連情報メニュー
			new WaonScreen("KMG700").execute();
		}
		if(result == 6) {
			// WAON上限額変更
			ConfigHolder chs = new ConfigHolder();
			chs.setCount(0);
			chs.setVisible(true);
			chs.setLocked(true);
			int resultCode = TransactionManager.startSimpleTransaction("31110", chs);
			if(resultCode == 0) {
				// 受信データをオブジェクトに挿入
				balanceLimits = new String[4];
				Hashtable<String, String> ht = TransactionManager.getLastResponseData();

				balanceLimits[0] = ht.get("chng_bef_balance_limit");
				balanceLimits[1] = ht.get("chng_bef_charge_limit");
				balanceLimits[2] = ht.get("chng_aft_balance_limit");
				balanceLimits[3] = ht.get("chng_aft_charge_limit");

				new WaonScreen("KMGL00").execute();
			} else if(resultCode == -1) {
				requestExit();
			}
		}
		if(result == 7) {
			// Campaigns, version info and the notice each receive KMGZ05 as the shared caller
			// code, which their show methods use to pick a header.
			setSharedText(screen);
			new WaonScreen("KMGX00").execute();
		}
		if(result == 8) {
			setSharedText(screen);
			new WaonScreen("KMGE00").execute();
		}
		if(result == 9) {
			setSharedText(screen);
			new WaonScreen("KMG102").execute();
		}
	}

	//-------------------------------------------------------------
	// 連携WAONお問い合わせ(KMGZ08)
	//-------------------------------------------------------------
	private void handleInquiryMenu(int result) {
		if(result == 0) {
			// id 0 opens the configured inquiry URL. id 1 passes currentCode, set by
			// showLeaveScreen, on to KMG102.
			String url = DefinitionStore.getAppItemString("INQUIRY_TEL_URL");
			InputValidator.canInvokeApp(url);
		}
		if(result == 1) {
			setSharedText(currentCode);
			new WaonScreen("KMG102").execute();
		}
	}

	//-------------------------------------------------------------
	// カード変更準備画面(KMG410)
	//-------------------------------------------------------------
	private void handleCardMenu(int result) {
		// 戻るボタン
		if(result == 0) {
			requestBack();
		}

		// 次へボタン
		if(result == 1) {
			new WaonScreen("KMG411").execute();
		}

		// 詳細案内ボタン
		if(result == 2) {
		  // The text is fetched while the animation plays. The resultCode read after the fetch
		  // decides between the rule screen and an error dialog.
		  int code;
	      FrameAnimation anm = new FrameAnimation();
	      anm.play(0);

	      ruleText = TransactionManager.fetchText(DefinitionStore.getAppItemString("CHANGE_TEXT_URL"));
	      anm.stopLoop();
	      code = TransactionManager.resultCode;

	      if (code == 0) {
	  			new WaonScreen("rule").execute();
	      } else {
		      // errorMessage is reset to null so that a message set by setMessageForResultCode can
		      // be seen; null becomes an empty string for the dialog.
		      TransactionManager.errorMessage = null;
		      TransactionManager.setMessageForResultCode(code);
		      if (TransactionManager.errorMessage == null) {
		      	TransactionManager.errorMessage="";
		      }
	  			new MessageDialog(10, TransactionManager.errorMessage).execute();
	      }
		}

		// 登録情報確認ボタン
		if(result == 3) {
			// ご本人様情報確認画面
			new WaonScreen("KMG413").execute();
		}
	}

	//-------------------------------------------------------------
	// カード変更確認画面(KMG411)
	//-------------------------------------------------------------
	private void handleCardChangeResult(int result) {
		if(result == 0) {
			requestBack();
		}

		if(result == 1) {
			ConfigHolder chs = new ConfigHolder();
			chs.setCount(0);
			chs.setVisible(true);
			// This screen is set as the holder's listener. complete(), its Completable method,
			// stores the model-change password from the response, which KMG412 later decrypts.
			chs.setListener(this);
		
			// Result 0 opens KMG412, -1 exits and -4 opens LEAVE. Other codes leave KMG411
			// showing.
			int code = TransactionManager.startTransaction("17110", chs);
			if(code == 0) {
				new WaonScreen("KMG412").execute();
			} else if(code == -1) {
				requestExit();
			} else if(code == -3) {
			} else if(code == -4) {
				// セッションエラーの場合
				new WaonScreen("LEAVE").execute();
			}
		}
		
		// id 2 is the link button 登録情報を変更する, which opens the member change form.
		if(result == 2) {
			// 会員情報変更画面
			new WaonScreen("KMGB10").execute();
		}
	}

	//-------------------------------------------------------------
	// 機種変更完了画面（終了）(KMG412)
	//-------------------------------------------------------------
	private void handleExit(int key) {
		// 終了処理（共通）
		if(key == 0) {
			// Key 0 exits and keeps the stored data. Key 1 deletes the stored file first.
			App.exitApp();
		}
		if(key == 1) {
			// 保存データをクリアして終了
			SecureFileStore.deleteData();
			App.exitApp();
		}
	}

	//-------------------------------------------------------------
	// ご本人様情報確認画面(KMG413)
	//-------------------------------------------------------------
	private void handlePersonConfirm(int key) {
		// id 0 goes back and id 1 opens the member change form KMGB10.
		if(key == 0) {
			requestBack();
		}
		if(key == 1) {
			// 会員情報変更画面
			new WaonScreen("KMGB10").execute();
		}
	}

	//-------------------------------------------------------------
	// カード関連情報メニュー(KMG700)
	//-------------------------------------------------------------
	private void handleReissueMenu(int key) {
		if(key == 0) {
			requestBack();
		}
		
		// 再発行申込
		if(key == 1) {
			// 再発行申込画面
			new WaonScreen("KMG710").execute();
		}
		
		// WAON残高照会
		if(key == 2) {
			// The locked, visible holder sends no values. A successful 16110 fills dlValues before
			// KMG720 is built, because that screen parses them in its constructor.
			ConfigHolder chs = new ConfigHolder();
			chs.setCount(0);
			chs.setVisible(true);
			chs.setLocked(true);
			
			int result = TransactionManager.startSimpleTransaction("16110", chs);
			if(result == 0) {
				// 受信データをオブジェクトに挿入
				dlValues = new String[3];
				Hashtable<String, String> ht = TransactionManager.getLastResponseData();

				// The keys are the balance and the two point pockets, in the order cardPoints
				// expects.
				dlValues[0] = ht.get("dl_valid_value_val");
				dlValues[1] = ht.get("pt_rem_val_pckt1");
				dlValues[2] = ht.get("pt_rem_val_pckt2");

				// WAON残高照会画面
				new WaonScreen("KMG720").execute();
			}
			if(result == -1) {
				requestExit();
			}
		}

		// WAON再発行RULE
		if(key == 3) {
		  int code;
	      FrameAnimation anm = new FrameAnimation();
	      anm.play(0);

	      // Same flow as the detail guide in handleCardMenu, using the reissue text URL.
	      ruleText = TransactionManager.fetchText(DefinitionStore.getAppItemString("REISSUE_TEXT_URL"));
	      anm.stopLoop();
	      code = TransactionManager.resultCode;

	      if (code == 0) {
	  			new WaonScreen("rule").execute();
	      } else {
		      TransactionManager.errorMessage = null;
		      TransactionManager.setMessageForResultCode(code);
		      if (TransactionManager.errorMessage == null) {
		      	TransactionManager.errorMessage="";
		      }
	  			new MessageDialog(10, TransactionManager.errorMessage).execute();
	      }
		}

		// WAON再発行に関するお問い合わせ
		if(key == 4) {
			// Same inquiry URL as id 0 on KMGZ08.
			String url = DefinitionStore.getAppItemString("INQUIRY_TEL_URL");
			InputValidator.canInvokeApp(url);
		}
	}

	//-------------------------------------------------------------
	// 再発行申込画面（旧WAON番号＋会員情報入力）
	//-------------------------------------------------------------
	private void handleOldWaonNumberInput(int key) {
		if(key == 0) {
			requestBack();
		}

		if(key == 1) {
			// 入力情報を取得
			for(int i = 0; i < reissueInput.length; i++) {
				// Field id i+2 goes into index i: index 0 is the number field with id 2, and
				// indexes 3 to 5 are ids 5 to 7.
				reissueInput[i] = getInputText(i + 2);
			}

			// 不備チェック
			// 漢字氏名は入力不要
			reissueInput[1] = "　";
			// The full-width spaces fill the kanji name slots that handleOldWaonRegister sends as
			// knj_sname and knj_name.
			reissueInput[2] = "　";
			// The checks run in order, number, kana surname, kana name, birthday, and the first
			// failure leaves the form open.
			if(!InputValidator.isValidWaonNo(reissueInput[0])) {
				return;
			}
			if(!InputValidator.isValidKanaShortName(reissueInput[3])) {
				return;
			}
			if(!InputValidator.isValidKanaName(reissueInput[4])) {
				return;
			}
			if(!InputValidator.isValidBirthday(reissueInput[5])) {
				return;
			}
			
			// 再発行申込確認画面
			new WaonScreen("KMG711").execute();
		}
	}

	//-------------------------------------------------------------
	// 再発行申込確認画面
	//-------------------------------------------------------------
	private void handleOldWaonRegister(int key) {
		if(key == 0) {
			requestBack();
		}
		if(key == 1) {
			ConfigHolder chs = new ConfigHolder();
			// Indexes 1 and 2 carry the full-width spaces set in handleOldWaonNumberInput.
			chs.putValue("old_waon_no", oldWaonFields[0]);
			chs.putValue("knj_sname", oldWaonFields[1]);
			chs.putValue("knj_name", oldWaonFields[2]);
			chs.putValue("kana_sname", oldWaonFields[3]);
			chs.putValue("kana_name", oldWaonFields[4]);
			chs.putValue("birthday", oldWaonFields[5]);
			chs.setCount(0);
			chs.setVisible(true);
			
			int result = TransactionManager.startSimpleTransaction("15110", chs);
			if(result == 0) {
				// 再発行申込完了画面
				new WaonScreen("KMG712").execute();
			}
			if(result == -1) {

				requestExit();
			}
		}		
	}

	//-------------------------------------------------------------
	// WAON残高照会画面(KMG720)
	//-------------------------------------------------------------
	private void handleWaonBalanceResult(int key) {
		if(key == 0) {
			requestBack();
		}

		if(key == 1) {
			// A card status of 8001 exits before any balance check or transaction.
			if(FelicaCardManager.queryStatusDefault() == 8001) {
				requestExit();
				return;
			}
			
			// ポイント残高取得
			int points[] = InputValidator.computeCurrentPeriod();

			// 残高チェック
			if(!InputValidator.isWithinLimits(cardPoints, points)) {
				return;
			}

			// Reached only after isWithinLimits accepted cardPoints against the computed points.
			// Transaction 16120 sends no values.
			ConfigHolder chs = new ConfigHolder();
			chs.setCount(0);
			chs.setVisible(true);
			
			int result = TransactionManager.startTransaction("16120", chs);
			if(result == 0) {
				// WAON残高照会完了画面
				new WaonScreen("KMG721").execute();
			} else if(result == -1) {
				requestExit();
			} else if(result == -3) {
			} else if(result == -4) {
				// セッションエラーの場合
				new WaonScreen("LEAVE").execute();
			}
		}
	}

	//--------------------------------------------------------------------------------
	// 生年月日電話番号入力(KMGC00,KMGC10)
	//--------------------------------------------------------------------------------
	private void handleBirthdayInput(int key) {
		if(key == 0) {
			requestBack();
		}

		if(key == 1) {
			// 本人情報入力
			birthdayTelInput = new String[2];
			for(int i = 0; i < 2; i++) {
				// 画面IDに２加算
				birthdayTelInput[i] = getInputText(i + 2);
			}
			// バリデーション
			if(!InputValidator.isValidBirthday(birthdayTelInput[0])) {
				return;
			}

			// The phone number uses the short-form check, unlike the member form's
			// isValidPhoneNumber.
			if(!InputValidator.isValidPhoneNumberShort(birthdayTelInput[1])) {
				return;
			}

			// 個人情報の送信
			ConfigHolder chs = new ConfigHolder();
			// The birthday and phone are sent to 19120 before the password screen. That screen
			// keeps them and sends them again with the new password.
			chs.putValue("birthday", birthdayTelInput[0]);		// 本人生年月日
			chs.putValue("tel_no", birthdayTelInput[1]);		// 本人電話番号
			chs.setCount(0);
			chs.setVisible(true);
			
			int result = TransactionManager.startSimpleTransaction("19120", chs);
			if(result == 0) {
				// パスワード入力画面へ遷移
				if(screen == "KMGC10") {
					// Only KMGC10 leads to KMGC11. Every other code using this handler leads to
					// KMGC01.
					new WaonScreen("KMGC11").execute();
				} else {
					new WaonScreen("KMGC01").execute();
				}
			}
			if(result == -1) {
				requestExit();
			}
		}
	}

	//--------------------------------------------------------------------------------
	// パスワード入力(KMGC01,KMGC11)
	//--------------------------------------------------------------------------------
	private void handlePasswordInput(int key) {		
		if(key == 0) {
			requestBack();
		}

		if(key == 3) {
			// 入力情報を取得
			String newPassword = getInputText(1);
			String confirmPassword = getInputText(2);
			// Both password fields are cleared before validation, so a rejected entry has to be
			// typed again.
			setEditText(1, "");
			setEditText(2, "");

			// バリデーション
			if(!InputValidator.isValidPasswordConfirm(newPassword, confirmPassword)) {
				return;
			}

			// パスワード再設定の送信
			ConfigHolder chs = new ConfigHolder();
			// birthdayTelFields was set by showPasswordConfirmForm from the values already
			// accepted by 19120.
			chs.putValue("birthday", birthdayTelFields[0]);		// 本人生年月日
			chs.putValue("tel_no", birthdayTelFields[1]);		// 本人電話番号
			chs.putValue("new_pwd", InputValidator.sha1Hex(newPassword));		// 新パスワード
			chs.setCount(0);
			chs.setVisible(true);
			
			int result = TransactionManager.startSimpleTransaction("19110", chs);
			if(result == 0) {
				// 変更完了画面へ遷移
				if(screen == "KMGC11") {
					new WaonScreen("KMGC12").execute();
				} else {
					new WaonScreen("KMGC02").execute();
				}
			}
			if(result == -1) {
				requestExit();
			}
		}
	}

	//-------------------------------------------------------------
	// 案内（WAON代行サービス連携同意）(KMG100)
	//-------------------------------------------------------------
	private void showWelcome() {
	    int y = 0;

		// Reads currentCode as the earlier screens left it, not sharedText. KMGZ05 gets a header
		// and a picture, KMGZ08 only a picture, and any other value neither, so the button sits at
		// y 25.
		if(currentCode.equals("KMGZ05")) {
			y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
		    y += addPicture("KDFS10", 0, y);			// WAON代行サービス連携同意画面IMG
		} else if(currentCode.equals("KMGZ08")) {
		    y = addPicture("KDFS14", 0, y);
		}
	    y += 25;		

	    addHalfButton(1, "KDFC10","KDFC11","", getAvailableWidthDp() / 2, y);					// 申込
	    addFooterButton(0, "KDFM0I", "KDFM0J", "");			// 戻る（共通）

	    focusId = 1;
	    setSoftKeyLabels("戻る","");
	}

	private void showNotice() {
		// The caller code picks the picture: KMGZ05 shows it under the header, KMGZ08 shows it at
		// the top, and any other caller shows only the buttons.
		currentCode = DisplayScreen.sharedText;

		// Header
		if(currentCode.equals("KMGZ05")) {
			int y = addImageResource("KDFBZ4", 0, 0);
		    addPicture("KDFS12", 0, y);
		} else if(currentCode.equals("KMGZ08")) {
		    addPicture("KDFS13", 0, 0);
		}
		
		// Contents and Footer definitions
		addFooterButton(1, "KDFM0O", "KDFM0P", "");	// 次へ（共通）
		addFooterButton(0, "KDFM0I", "KDFM0J", "");	// 戻る（共通）

		// Softkeys		
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}


	//-------------------------------------------------------------
	// カード変更準備画面(KMG410)
	//-------------------------------------------------------------
	private void showCardMenu() {
		// 初期化処理
		if(InputValidator.handleRegistrationPrompt()) {
			// Checks run in order, registration prompt, login, online check, card status, and each
			// failure leaves before any layout is built.
			requestBack();
			return;
		}

		// WAON代行：ログイン
		new LoginActivity("KMG410").execute();
		
		// ログインに失敗した場合
		if(!LoginActivity.isLoggedIn()) {
			requestBack();
			return;
		}
		
		// オンライン可否チェック
		if(!InputValidator.isOnlineEnabled()) {
			// When offline use is disabled, a fixed message is shown and the screen goes back.
			InputValidator.showErrorMessage("KMMZ42");
			requestBack();
			return;
		}

		// カード情報の取得
		if(FelicaCardManager.queryStatusDefault() == 8001) {
			// A card status of 8001 exits the app before the layout.
			requestExit();
			return;
		}

		int y = addImageResource("KDFBZ4", 0, 0);		// WAON請求・会員共通ヘッダ
	    y += addPictureRow("KDFS4E", 0, y);
		y += 25;
	    y += addPictureRow("KDFE80", 0, y);
		y += addPictureRow("KDFE81", 0, y);
		y += addPictureRow("KDFE82", 0, y);
		String rightLabel = "登録情報を確認する＞";
		// The link is right-aligned: its x is the available width minus the text width. It has id
		// 3, which handleCardMenu maps to KMG413.
		y += addLinkButton(3, rightLabel, getAvailableWidthDp() - measureTextWidth(rightLabel), y);
	    y += addPictureRow("KDFE83", 0, y);
	    y += addPictureRow("KDFE84", 0, y);
	    y += addPictureRow("KDFE85", 0, y);
	    y += addPictureRow("KDFE86", 0, y);
	    y += addPictureRow("KDFE87", 0, y);
	    y += addPictureRow("KDFE88", 0, y);
	    y += 25;
	    y += addPictureRow("KDFE89", 0, y);
	    
	    y += addPictureRow("KDFE8A", 0, y);
	    addPictureRow("KDFE8B", 0, y);
	    
		// Footer
		addFooterButton(1, "KDFM42", "", "");			// 次へ->KMG411
		// id 2 fetches the detail text in handleCardMenu, and id 1 moves on to KMG411.
		addFooterButton(2, "KDFM40", "", "");			// 詳細案内
		addFooterButton(0, "KDFM0I", "KDFM0J", "");		// 戻る
		
		// Softkeys
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}
	
	//-------------------------------------------------------------
	// カード変更確認画面(KMG411)
	//-------------------------------------------------------------
	private void showChangeConfirm() {
		// カード情報の取得
		if(FelicaCardManager.queryStatusDefault() == 8001) {
			requestExit();
			return;
		}

		// ポイント残高取得
		int points[] = InputValidator.computeCurrentPeriod();

		// 氏名表示用に幅を計算
		String displayText = "カナ氏名: ";
		int labelWidth = measureTextWidth(displayText);
		int valueWidth = getAvailableWidthDp() - labelWidth - 8;

		int y = addImageResource("KDFBZ4", 0, 0);	// WAON請求・会員共通ヘッダ
	    y += addPicture("KDFS4F", 0, y);			// カード変更確認
	    y += 25;
		y += addWrappedText("WAON残高", 0, y);
		// The balance row shows FelicaCardManager.balance, not the dlValues used on KMG720.
		y += addWrappedText(InputValidator.formatWithCommas(String.valueOf(FelicaCardManager.balance)), 0, y);

		// WAON残高の下にWAONポイント残高を表示
		if ("02".equals(InputValidator.status)) {
			y += addWrappedText("WAONﾎﾟｲﾝﾄ残高", 0, y);
			// The point total is the sum of the first two computed values, shown only for status
			// 02.
			y += addWrappedText(InputValidator.formatWithCommas(String.valueOf(points[0] + points[1])).concat("ﾎﾟｲﾝﾄ"), 0, y);
		}
		y += 25;											// 空行
		
		// カナ氏名は必須のため、空白チェック
		if (InputValidator.isBlankValue(LoginActivity.getResponseValue("SBSCRBR_KNA_SNAME"))) {
			// A blank kana surname or name stops the screen with a message and goes back, even
			// though rows above it are already laid out.
			InputValidator.showErrorMessage("KMMZ80");
			requestBack();
			return;
		}
		if (InputValidator.isBlankValue(LoginActivity.getResponseValue("SBSCRBR_KNA_NAME"))) {
			InputValidator.showErrorMessage("KMMZ80");
			requestBack();
			return;
		}

		// 氏名スクロール表示
		addWrappedText("カナ氏名:", 0, y);
		// The kana name is shown as surname, a full-width space, then name, and scrolls within
		// valueWidth.
		y += addScrollText(LoginActivity.getResponseValue("SBSCRBR_KNA_SNAME") + "　" + LoginActivity.getResponseValue("SBSCRBR_KNA_NAME"), labelWidth, y, valueWidth);

		// 生年月日
		String formattedMyBirthday = LoginActivity.getResponseValue("BIRTHDAY").substring(0,4) + "/" + LoginActivity.getResponseValue("BIRTHDAY").substring(4,6) + "/" + LoginActivity.getResponseValue("BIRTHDAY").substring(6,8);
		// BIRTHDAY must hold at least eight characters for the substring cuts in
		// formattedMyBirthday.
		addWrappedText("生年月日:", 0, y);
		y += addWrappedText(formattedMyBirthday, labelWidth, y);
		addWrappedText("電話番号:", 0, y);
		y += addWrappedText(LoginActivity.getResponseValue("MOBILE_TEL_NO_REF"), labelWidth, y);
		
	    // Link id 2 opens the member change form. Half button id 1 below starts transaction 17110.
	    y += addLinkButton(2, "登録情報を変更する＞", getAvailableWidthDp() - measureTextWidth("登録情報を変更する＞"), y);			// 変更ボタン
	    addHalfButton(1, "KDFC42","","", getAvailableWidthDp()/2, y+50);	// 実行
		addFooterButton(0, "KDFM0I", "KDFM0J", "");						// 戻る
		
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	//-------------------------------------------------------------
	// 機種変更完了画面(KMG412)
	//-------------------------------------------------------------
	private void showChangeComplete() {
		int y = addImageResource("KDFBZ4", 0, 0);			// WAON請求・会員共通ヘッダ
	    y += addPicture("KDFS4C", 0, y);					// 機種変完了
	    y += 25;											// 空行
		y += addWrappedText("機種変更反映用ﾊﾟｽﾜｰﾄﾞ", 0, y);

		// ﾊﾟｽﾜｰﾄﾞを取得
		byte[] encrypted = SecureFileStore.readData();
		// Decrypts the stored data with the same container issue bytes and IDm bytes that
		// complete() used to encrypt it.
		String password = SecureFileStore.decrypt(encrypted,
				FelicaCardManager.containerIssueBytes, FelicaCardManager.idmBytes);

		// 9桁xxxyyyzzzをxxx-yyy-zzzに整形
		if(password.length() == 9) {
			// A nine-character password is split into groups of three; for example, 123456789
			// becomes 123-456-789. Other lengths are shown unchanged.
			password = password.substring(0, 3) + "-" +
				password.substring(3, 6) + "-" +
				password.substring(6, 9);
		}
		addWrappedTextWithWidth(password, 4, 0, y);

		// The guide picture and button 1 are added only when the KDFC46 image exists.
		if(DefinitionStore.hasImage("KDFC46")) {
			y += addPicture("KDFS4D", 0, y);
			y += 25;										// 空行
			addHalfButton(1, "KDFC46", "KDFC47", "", getAvailableWidthDp() / 2, y);
		}
		
	    // Navigation
	    addFooterButton(0, "KDFM0L", "KDFM0M", "");			// 終了ボタン（共通）

		focusId = 1;
		setSoftKeyLabels("", "終了");
	}
	//-------------------------------------------------------------
	// ご本人様情報確認画面(KMG413)
	//-------------------------------------------------------------
	private void showPersonConfirm() {
		// 氏名表示用に幅を計算
		String displayText = "カナ氏名: ";
		// Same label and value widths as the KMG411 confirm screen, so both show the name the same
		// way.
		int labelWidth = measureTextWidth(displayText);
		int valueWidth = getAvailableWidthDp() - labelWidth - 8;

		// Header
		int y = addImageResource("KDFBZ4", 0, 0);
		String kanaName;
		addWrappedText("■ご本人さま情報の確認", 0, y);
		addWrappedText("カナ氏名:", 0, y);
		// スクロール表示
		kanaName = LoginActivity.getResponseValue("SBSCRBR_KNA_SNAME") + "　" + LoginActivity.getResponseValue("SBSCRBR_KNA_NAME");
		y += addScrollText(kanaName, labelWidth, y, valueWidth);

		// 生年月日
		String formattedMyBirthday = LoginActivity.getResponseValue("BIRTHDAY").substring(0,4) + "/" + LoginActivity.getResponseValue("BIRTHDAY").substring(4,6) + "/" + LoginActivity.getResponseValue("BIRTHDAY").substring(6,8);
		addWrappedText("生年月日:", 0, y);
		y += addWrappedText(formattedMyBirthday, labelWidth, y);
		addWrappedText("電話番号:", 0, y);
		y += addWrappedText( LoginActivity.getResponseValue("MOBILE_TEL_NO_REF"), labelWidth, y);

		// 案内文
	    y += 25;											// 空行
		addPicture("KDFSB9", 0, y);

		// id 1 opens the member change form and id 0 goes back.
		addFooterButton(1, "KDFM44", "", "");		// 変更
		addFooterButton(0, "KDFM43", "", "");		// 戻る
		
		// Softkeys		
		focusId = 1;
		setSoftKeyLabels("戻る","");
	}

	//================================================================================
	// コントローラ定義
	//================================================================================
	@Override
	public void onIdle(int key) {
		// Dispatches the pressed id by screen code. Completion screens such as KMG101 and the rule
		// screen have no branch, so their keys are ignored here.
		if(screen == "KMG100") {
			handleWelcome(key);
		}
		if(screen == "KMG102") {
			handleNotice(key);
		}
		if(screen == "KMGB01") {
			handlePasswordChange(key);
		}
		if(screen == "KMGB10") {
			handleMemberInput(key);
		}
		if(screen == "KMGB11") {
			handleMemberRegister(key);
		}
		if(screen == "KMGZ05") {
			handleMainMenu(key);
		}
		if(screen == "KMGZ08") {
			handleInquiryMenu(key);
		}
		if(screen == "KMG410") {
			handleCardMenu(key);
		}
		if(screen == "KMG411") {
			handleCardChangeResult(key);
		}
		if(screen == "KMG412") {
			handleExit(key);
		}
		if(screen == "KMG413") {
			handlePersonConfirm(key);
		}
		if(screen == "KMGX00") {
			handleCampaignLink(key);
		}
		if(screen == "KMGE00") {
			handleVersionInfo(key);
		}
		if(screen == "KMGL00") {
			handleRuleUrlResult(key);
		}
		if(screen == "KMGL01") {
			handleBalanceLimitForm(key);
		}
		if(screen == "KMG700") {
		    handleReissueMenu(key);
		}
		if(screen == "KMG710") {
			handleOldWaonNumberInput(key);
		}
		if(screen == "KMG711") {
			handleOldWaonRegister(key);
		}
		if(screen == "KMG720") {
			handleWaonBalanceResult(key);
		}
		if(screen == "KMGC00" || screen == "KMGC10") {
			handleBirthdayInput(key);
		}
		if(screen == "KMGC01" || screen == "KMGC11") {
			handlePasswordInput(key);
		}
	}
	
	/**
	 * Writes model_chng_pwd from the last response, encrypted with the container issue bytes and
	 * IDm bytes, to the secure store. Nothing is written when the key is absent.
	 */
	@Override
	public void complete() {
		// The presence check keeps responses without this key from replacing the stored data.
		if(TransactionManager.getLastResponseData().get("model_chng_pwd") != null) {
			SecureFileStore.writeData(
					SecureFileStore.encrypt( TransactionManager.getLastResponseData().get("model_chng_pwd").toString(),
							FelicaCardManager.containerIssueBytes,
							FelicaCardManager.idmBytes));
		}
	}
}
