/*
 * Builds and drives a chain of member registration screens and a device model change flow, each
 * identified by a screen id string. The constructor reads that id and builds the layout, and
 * onIdle later sends each button press to the matching activate handler. A handler either
 * validates input and calls a numbered transaction through TransactionManager, or moves on by
 * creating and executing a new RegistrationScreen. Entered values, the returned security code and
 * number, the finish flag and the service flags sit in static fields, so they stay available to
 * the next instance in the chain. Registration runs KMGZ00, KMG000, then KMG001 (or KMG004 first
 * for trade type 03), optionally KMG008, KMG002, and KMG003; model change runs KMG400, KMG401,
 * KMG402.
 */
package app.auth;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import app.core.ConfigHolder;
import app.core.DefinitionStore;
import app.core.DisplayScreen;
import app.core.FelicaCardManager;
import app.core.InputValidator;
import app.core.MessageDialog;
import app.core.TransactionManager;

import waon.app.App;
import waon.app.CampaignBanner;

/**
 * Each screen transition creates a new instance, so any value that must pass between screens is
 * kept in a static field rather than an instance field.
 */
public class RegistrationScreen extends DisplayScreen{
    /**
     * Set only by the two-argument constructor; holds the model change values and the balances
     * that KMG401 displays and then sends again.
     */
    private Map params = null;

	/**
	 * Filled from the w_security_cd response field after the registration transaction (trade type
	 * 02) or after 01160 in showJmb, and shown on KMG003.
	 */
	private static String securityCode = null;				//セキュリティ番号
	
	/**
	 * Set only from the jmb_no field of a successful 01160 response, and shown on KMG003 for trade
	 * type 03.
	 */
	private static String jmbNumber = null;					//JMB番号

	//登録情報
	private static String formValues[] = null;				//登録情報配列
	
	//JMBのデフォルト番号
	private static String DEFAULT_JMB_NO = "00";
	
	//機種変更IDを保持
	public static String modelCode = "";
	
	/**
	 * Set true when KMG402 is built and set false on cancel results; activateTopScreen exits the
	 * app instead of refreshing its buttons when it is true.
	 */
	private static boolean b_finish = false;
	
	/**
	 * Index 0 disables the model change button and index 1 disables both trade type buttons on the
	 * top screen; both become false if the check throws.
	 */
	private static boolean[] serviceFlag  = new boolean[2];		//isServiceEnabledFor(1),(2)の結果
	
	/**
	 * The ids tested below are distinct, so at most one branch builds content; an id that matches
	 * none leaves the screen empty.
	 */
	public RegistrationScreen( String screen ) {
		super( screen );
    	// "START" is the entry id and maps to the trade type selection screen KMGZ00.
    	if(screen == "START") {
    		this.screen = "KMGZ00";
    	} else {
    		this.screen = screen;
    	}
    	
    	//作成画面分岐
    	if(this.screen == "KMG000") {
			makeServiceRules();				//利用規約画面作成
		}
		if(this.screen == "KMG001") {
			makeMemberScreen();				//登録情報入力画面作成
		}
		if(this.screen == "KMG002") {
			makeConfirmScreen(formValues);	//登録情報確認画面作成
		}
		if(this.screen == "KMG003") {
			makeFinalScreen(securityCode);	//セキュリティ番号通知画面作成
		}
		if(this.screen == "KMG004") {
			makeJALScreen(securityCode);	//JMB会員情報入力画面作成
		}
		if(this.screen == "KMG008") {
			makeConfirmAgentScreen();		//未成年者登録画面作成
		}
		if(this.screen == "KMG400") {
			makeModelChangeScreen();		//機種変更画面
		}
		if( this.screen == "KMG402" ) {		//機種変更完了画面
			// KMG402 builds no layout; it shows the completion dialog, refreshes versions and the
			// point balance, and marks the flow finished for the top screen.
			b_finish = true;
			new MessageDialog( 100, this.screen ).execute();
			App.checkVersions(false,true);									//バージョン情報更新処理
			InputValidator.refreshPointBalance( true );
		}
		if( this.screen == "KMGZ00" ) {
			makeTopScreen();
		}
		// JMBNO_REGIST builds no layout; its constructor runs the 01160 registration at once and
		// moves on from there.
		if( this.screen == "JMBNO_REGIST" ) {
			showJmb();
		}
	}
	
	//確認画面表示パラメータ使用用
	public RegistrationScreen( String screen, Map p) {
		// Only KMG401 builds anything here, because it is the only screen that needs the balances
		// passed in p.
		super( screen );
		this.params = p;
		if(screen == "KMG401") {
			makeModelChngCnfrmScreen();			//機種変更確認画面作成
		}
	}

	/**
	 * wakeup処理
	 * ・スレッドをnotifyする
	 */
	private void wakeup() {
		// Focus is reset before the notify, so the woken code sees focusId 0 on this instance.
		focusId = 0;
		synchronized( this ) {
			this.notify();
		}
	}

    /**
     * サービス利用規約画面作成
     */
	private void makeServiceRules() {
		// top tracks the y position below the header picture, and stays 0 when the trade type has
		// no picture.
		int top;

		//各業態毎のイメージデータを読み込む
		if(InputValidator.tradeType=="02") {
			top = addPicture("KDFS00",0,0);
		}
		else if(InputValidator.tradeType=="03") {
			top = addPicture("KDFSZ1",0,0);
		}
		else {
			top = 0;
		}
		
		top += 25;	//picture表示後の空白用
		
		//URLボタン(ボタン数は定義ファイルで指定、IDは3から)
		String numKey;
		String itemKey;
		if(InputValidator.tradeType == "02") {
			numKey = "WEB_ACS_SERVICE_RULE_NUM";
			itemKey = "WEB_ACS_SERVICE_RULE_ITEM";
		} else if(InputValidator.tradeType == "03") {
			numKey = "WEB_JAL_SERVICE_RULE_NUM";
			itemKey = "WEB_JAL_SERVICE_RULE_ITEM";
		} else {
			numKey = null;
			itemKey = null;
		}
		// Rule buttons take ids from 3 upward, so the URL ids cannot clash with register (1) and
		// cancel (2); with a count of 2 the buttons get ids 3 and 4 and labels from ITEM1 and
		// ITEM2, each stacked below the previous by its returned height.
		int buttonCount = Integer.parseInt(DefinitionStore.getAppItemString(numKey));
		for(int i=1; i<=buttonCount; i++){
			top += addButton(i + 2, DefinitionStore.getAppItemString(itemKey + i), 0, top);
		}

        top+=50;

		//登録ボタン
		int next = top + addHalfButton(1, "KDFC06", "KDFC07", "", getAvailableWidthDp() / 2, top);

		//中止ボタン
        addHalfButton(2, "KDFC09", "KDFC0A", "", getAvailableWidthDp() / 2, next + 5);
		
		//ソフトキー
		addFooterButton(0, "KDFM0I", "KDFM0J", "");
		
		// Focus starts on the register half button (id 1).
		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}
	
	/**
	 * 利用規約画面表示制御メソッド
	 * @param option 押されたボタンの値(0,2:戻る,1:次画面,3以降:規約URL)
	 */
	private void activateServiceRulesScreen(int option) {
		// 0 is the footer back button and 2 is the cancel half button; both go back.
		if(option == 0 || option == 2) {		//戻る
			requestBack();
		} else if(option == 1){
			if(InputValidator.tradeType == "02")
			{
				new RegistrationScreen( "KMG001" ).execute();
			}else if(InputValidator.tradeType == "03")
			{
				new RegistrationScreen( "KMG004" ).execute();
			}
		} else {			//規約URLへ遷移
			// option-2 turns a button id back into the config suffix, so pressing id 4 opens the
			// URL under the key ending in 2.
			InputValidator.canInvokeApp(DefinitionStore.getAppItemString(
					(InputValidator.tradeType == "02" ? "WEB_ACS_SERVICE_RULE_URL" :
					(InputValidator.tradeType == "03" ? "WEB_JAL_SERVICE_RULE_URL" : null)) + (option-2)));
		}
	}
	
	/**
	 * 登録情報入力画面作成
	 * ・入力チェックは行わないが最大長チェック有り
	 */
	private void makeMemberScreen() {
		//初期化
		if(InputValidator.tradeType=="02") {
			// Values are reset only for trade type 02; for 03 the array arrives already filled by
			// activateJALScreen from the 01140 response, so the fields open pre-filled.
			formValues = new String[11];		//formValues[]を11パラメータ分(JAL用を含む)
			for(int i=0;i<formValues.length;i++){
				formValues[i] = "";
			}
		}

		int top;
		//各業態毎のイメージデータを読み込む
		if(InputValidator.tradeType=="02") {
			top = addPicture("KDFS95",0,0);
		}
		else if(InputValidator.tradeType=="03") {
			top = addPicture("KDFSZZ",0,0);
		}
		else {
			top = 0;
		}
		
		//漢字(姓)
		addWrappedText("漢字氏名", 0, top);
		addWrappedText("姓", 105, top);
		// Edit ids 2 to 11 line up with formValues[0] to [9], which activateMemberScreen reads
		// back with getInputText(i+2). Name field lengths use half the configured maximum, so a
		// configured 20 allows 10 characters.
		addEditText(2, formValues[0],0,4,128,top,182,DefinitionStore.getIntItem( "INCHK_KNJSNAME_DIGIT_MAX" ) / 2);
		//漢字(名)
		int y = top + 25;
		addWrappedText("名", 105, y);
		addEditText(3, formValues[1],0,4,128,y,182,DefinitionStore.getIntItem( "INCHK_KNJNAME_DIGIT_MAX" ) / 2);

		//カナ(姓)
		y = top + 50;
		addWrappedText("カナ氏名", 0, y);
		addWrappedText("姓", 105, y);
		addEditText(4, formValues[2],0,4,128,y,182,DefinitionStore.getIntItem( "INCHK_KANASNAME_DIGIT_MAX" )  / 2);
		//カナ(名)
		y = top + 75;
		addWrappedText("名", 105, y);
		addEditText(5, formValues[3],0,4,128,y,182,DefinitionStore.getIntItem( "INCHK_KANANAME_DIGIT_MAX" ) / 2);

		//生年月日
		y = top + 100;
		addWrappedText("生年月日", 0, y);
		addEditText(6, formValues[4],0, 1, 105, y, 205, DefinitionStore.getIntItem( "INCHK_BIRTHDAY_DIGIT_CONST"));
		
		y = top + 125;
		y += addPicture("KDFS04",0,y);
		
		//電話番号
		addWrappedText("電話番号", 0, y);
		addEditText(7, formValues[5],0,1,105,y,205,DefinitionStore.getIntItem("INCHK_TELNO_DIGIT_MAX"));
		y += 25;
		y += addPicture("KDFS05",0,y) + 25;

		//メールアドレス
		y += addWrappedText("ﾒｰﾙｱﾄﾞﾚｽ", 0, y);
		y += addEditText(8, formValues[6],0,2,0,y,310,DefinitionStore.getIntItem( "INCHK_MAILADR_DIGIT_MAX" ));
		//メール配信可否
		y += addPicture("KDFS07",0,y);
		String [] mailValue = {"",""};
		String [] mailKey = {"",""};
		boolean[] flag = {false, true};
		mailValue[0] = DefinitionStore.getAppItemString( "MAIL_PERMITOK_STR" );
		mailValue[1] = DefinitionStore.getAppItemString( "MAIL_PERMITNG_STR");
		mailKey[0] = "" + DefinitionStore.getIntItem( "MAIL_PERMITOK_CODE" );
		mailKey[1] = "" + DefinitionStore.getIntItem( "MAIL_PERMITNG_CODE" );
		// Spinner id 9 becomes formValues[7]; its keys are the configured permit codes turned into
		// strings, and makeConfirmScreen later compares them with "1" and "0".
		y += addSpinnerWithFlags(9,mailValue,mailKey,1,137,y,173,flag,0) + 25;

		if(InputValidator.tradeType == "02") {
			y += addPicture("KDFS0A",0,y);
		}else if(InputValidator.tradeType == "03") {
			y += addPicture("KDFSZ9",0,y);
		}

		//暗証番号
		addWrappedText("ﾊﾟｽﾜｰﾄﾞ", 0, y);
		// Both password fields always start empty, even when formValues still holds a password
		// from an earlier pass.
		addEditText(10,"",1,2,137,y,173,DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"));
		y += 25;

		//暗証番号確認用
		addWrappedText("ﾊﾟｽﾜｰﾄﾞ確認", 0, y);
		y += addEditText(11,"",1,2,137,y,173,DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2")) + 25;

		String [] passwordViewValue = {App.getContext().getString(IdResIds.passwordHidden),App.getContext().getString(IdResIds.passwordShown)};
		String [] passwordViewKey = {"0","1"};
		boolean[] passwordViewFlag = {true, true};
		// Id 12 only switches password visibility and is outside the 2 to 11 range copied into
		// formValues.
		addValidatedSpinner(12,passwordViewValue,passwordViewKey,null,1,137,y,173,passwordViewFlag,2);

		addFooterButton(1, "KDFM0O", "KDFM0P", "");
		addFooterButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 2;
		setSoftKeyLabels("戻る", "");
	}
	
	/**
	 * 登録情報入力画面表示制御メソッド
	 * ～入力値チェックを行う
	 * @param option 押されたボタンの値(0:戻る,1:次へ)
	 */
	private void activateMemberScreen(int option) {
		// Going back clears every slot, including formValues[10], so a later KMG001 pass starts
		// blank.
		if(option == 0){		//戻る
			for(int i=0;i<formValues.length; i++){
				formValues[i] = "";
			}
			requestBack();
		}if(option == 1){
			//入力値を取り出す
			for(int i=0;i<10;i++){
				// Ten fields are read, filling indexes 0 to 9; formValues[10] keeps whatever
				// activateJALScreen stored.
				formValues[i]= getInputText(i+2);
			}
			//取り出した暗証番号を空にする
			setEditText(10, "");
			setEditText(11, "");

			//漢字氏名
			if(!InputValidator.isValidKanjiShortName(formValues[0])) return;
			if(!InputValidator.isValidKanjiFullName(formValues[1])) return;
			//カナ氏名
			if(!InputValidator.isValidKanaShortName(formValues[2])) return;
			if(!InputValidator.isValidKanaName(formValues[3])) return;
			//生年月日
			if(!InputValidator.isValidBirthday(formValues[4])) return;
			//電話番号
			if(!InputValidator.isValidPhoneNumber(formValues[5])) return;
			//メールアドレス
			if(!InputValidator.isValidEmail(formValues[6])) return;
			//パスワードチェック
			if(!InputValidator.isValidPasswordConfirm(formValues[8], formValues[9])) return;

			//生年月日の判定結果により保護者登録画面に移行
			if(!InputValidator.isAdultBirthday(formValues[4])){
		        // sharedText becomes "KMG001", not "KMGB10", so the guardian screen shows no extra
		        // image and continues to KMG002.
		        setSharedText(screen);
				new RegistrationScreen("KMG008").execute();
				System.gc();
			}else{
				new RegistrationScreen( "KMG002" ).execute();
				System.gc();
			}
		}
	}
	
	/**
	 * 登録情報確認画面を作成
	 * ～登録情報表示
	 * @param t 入力値のString配列
	 */
	private void makeConfirmScreen(String[] t) {
		//各值格納
		formValues = t;
		// The label column is the width of the longest label plus 20, and the value column takes
		// the rest minus an 8 margin.
		int labelWidth = measureTextWidth( "漢字氏名:" ) + 20;
		int valuew = getAvailableWidthDp() - labelWidth - 8;

		//漢字氏名
		addWrappedText("漢字氏名:", 0, 0);
		int y = addScrollText(formValues[0].concat("　" + formValues[1]), labelWidth, 0, valuew);

		//カナ氏名
		addWrappedText("カナ氏名:", 0, y);
		y += addScrollText(formValues[2].concat("　" + formValues[3]), labelWidth, y, valuew);
		
		//生年月日
	    String param = formValues[4].substring(0, 4) + "/" +
	    				formValues[4].substring(4, 6) + "/" +
	    				formValues[4].substring(6, 8);
		// Birthday is shown as yyyy/MM/dd from the first eight characters, e.g. "20001231" becomes
		// "2000/12/31"; the string must hold at least eight characters.
		addWrappedText("生年月日:", 0, y);
		y += addWrappedText(param, labelWidth, y);
		
		//電話番号
		addWrappedText("電話番号:", 0, y);
		y += addWrappedText(formValues[5], labelWidth, y);
		
		//メールアドレス
		y += addWrappedText("ﾒｰﾙｱﾄﾞﾚｽ:", 0, y);
		y += addScrollText(" " + formValues[6], 0, y, getAvailableWidthDp() - 8);
		
		// Only keys "1" and "0" map to a configured label; any other key shows an empty line.
		String mailpmt = "";
		//メール配信可否
        if((formValues[7]).equalsIgnoreCase("1")) {
        	mailpmt = DefinitionStore.getAppItemString( "MAIL_PERMITOK_STR" );
        }
        else if((formValues[7]).equalsIgnoreCase("0")) {
        	mailpmt = DefinitionStore.getAppItemString( "MAIL_PERMITNG_STR");
        }else{
        	mailpmt = "";
        }
        addWrappedText("お得な情報:", 0, y);
		y += addWrappedText(mailpmt, measureTextWidth("お得な情報:") + 20, y);

		//暗証番号は伏字で表示
		param = "";
		// The password is shown as one asterisk per character, e.g. six characters become
		// "******".
		for(int i=0 ; i < formValues[8].length(); i++){
			param += "*";
		}
		addWrappedText("ﾊﾟｽﾜｰﾄﾞ :", 0, y);
		y += addWrappedText(param, labelWidth, y);

		//JALの場合
		if(InputValidator.tradeType=="03") {
			//JMB番号
			addWrappedText( "JMB番号:", 0, y );
			// formValues[10] is filled only through the trade type 03 login path, so the number is
			// listed only for that type.
			y += addWrappedText( formValues[10], labelWidth, y );
		}
		y += 25;

		//各業態毎のイメージデータを読み込む
		if(InputValidator.tradeType=="02") {
			y += addPicture("KDFS02",0,y);
		}
		else if(InputValidator.tradeType=="03") {
			y += addPicture("KDFSZ6",0,y);
		}

		//登録ボタン
		addHalfButton(1, "KDFC00", "KDFC01", "", getAvailableWidthDp() / 2, y + 25);
		addFooterButton(0, "KDFM0I", "KDFM0J", "");
		
		//フォーカス設定
		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}
	
	/**
	 * 確認入力画面表示制御メソッド
	 * -登録ボタンで通信
	 * -0は前画面に戻る
	 * @param option 押されたボタンの値(0:戻る,1:登録)
	 */
	private void activateConfirmScreen(int option) {
		if(option==1){
			// Values are sent under the request keys below in formValues order.
			ConfigHolder config = new ConfigHolder();

			config.putValue("knj_sname", formValues[0]);
			config.putValue("knj_name", formValues[1]);
			config.putValue("kana_sname", formValues[2]);
			config.putValue("kana_name", formValues[3]);
			config.putValue("birthday", formValues[4]);
			config.putValue("tel_no", formValues[5]);
			config.putValue("mail_add_mobile", formValues[6]);
			// The permit key gets a leading zero, e.g. "1" is sent as "01".
			config.putValue("mail_permit", "0" + formValues[7]);
			// The password is sent as its SHA-1 hex digest, never as entered.
			config.putValue("pwd", InputValidator.sha1Hex(formValues[8]));
			
			if(InputValidator.tradeType=="03") {
				config.putValue("jmb_no",formValues[10]);
			}
			config.setCount(0);
			config.setVisible(false);

			int result;
			//会員登録電文を実行
			if(InputValidator.tradeType == "02") {
				// Trade type 02 registers with 01120 and type 03 with 01150.
				result = TransactionManager.startFlowWithoutConfirm("01120", config);
			} else if(InputValidator.tradeType == "03") {
				result = TransactionManager.startFlowWithoutConfirm("01150", config);	
			} else {
				result = 0;
			}

			switch(result) {
				case 0:
				{	
					// On success a returned security code replaces the stored one, and a missing
					// code keeps the previous value.
					Hashtable t = TransactionManager.getLastResponseData();
					if(t.get("w_security_cd") != null){
						securityCode = ((String) t.get("w_security_cd")).toString();
					}
					if(InputValidator.tradeType=="02") {
						new RegistrationScreen( "KMG003" ).execute();
					} 
					else if(InputValidator.tradeType=="03") {
						// Type 03 still needs the 01160 step, which this constructor runs through
						// showJmb before moving to KMG003.
						new RegistrationScreen( "JMBNO_REGIST" );
					}
					break;
				}
				// -1 ends the whole app, -2 (cancel) exits this screen, and any other result
				// leaves the confirm screen as it is.
				case -1:
				{
					//通信に失敗、アプリ終了
					App.exitApp();
					break;
				}
				case -2:
				{
					//キャンセル選択時
					b_finish = false;
					requestExit();
					break;
				}
				default:
					break;
			}
		} else if(option == 0){		//戻る
			requestBack();
		}
	}
	
	/**
	 * セキュリティ番号通知画面作成
	 * @param secnum セキュリティ番号
	 */
	private void makeFinalScreen( String secnum ) {
		// Status 8001 from the card query stops the app before any layout is built.
		if(FelicaCardManager.queryStatusDefault() == 8001) {
			InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			return;
		}

		int top;
		if(InputValidator.tradeType=="02") {
			top = addPicture("KDFS03",0,0);
			// Type 02 shows no focusable content here, while type 03 focuses button 1.
			focusId = 0;
		}
		else if(InputValidator.tradeType=="03") {
			top = addPicture("KDFSZ3",0,0);
			focusId = 1;
		}
		else {
			top = 0;
		}

		//WAON番号
		addWrappedText("WAON番号", 0, top + 25);
		addWrappedText(FelicaCardManager.cardId, 10, top + 50);
		top += 75;

		//セキュリティ番号
		addWrappedText("セキュリティ番号", 0, top);
		addWrappedText(secnum, 10, top + 25);
		top += 50;

		if(InputValidator.tradeType=="03") {
			//JMB番号
			int y = top + addWrappedText("JMB番号", 0, top);
			addWrappedText(jmbNumber, 10, y);

			//JAL用URLがある場合のみボタンを追加
			String jalUrl = DefinitionStore.getAppItemString( "JAL_APL_DL_URL" );
			// The download button (id 1) is added only when the URL is configured and not empty,
			// so option 1 in activateFinalScreen happens only then.
			if((jalUrl != null) && !jalUrl.equals(""))	{
				addFooterButton(1, "KDFMaE", "KDFMaF", "");
			}
		}
		addFooterButton(0, "KDFM00", "KDFM01", "");
		setSoftKeyLabels("ﾒﾆｭｰ", "");
	}

	/**
	 * セキュリティ番号通知画面処理メソッド
	 * @param option 押されたボタンの値(0:終了,1:JAL用URLへ遷移)
	 */
	private void activateFinalScreen( int option ) {
		// Finishing refreshes the version data, resets the displayed point balance to "-", queries
		// the card again and then exits.
		if( 0 == option ) {
			App.checkVersions(false,true);									//バージョン情報更新処理
			CampaignBanner.setPointBalance("-");
			FelicaCardManager.queryStatusDefault();
			requestExit();
		} else if( 1 == option ) {
			InputValidator.canInvokeApp(DefinitionStore.getAppItemString( "JAL_APL_DL_URL" ));
		}
	}
	
	/**
	 * JMB番号入力画面作成
	 */
	private void makeJALScreen(String secnum) {		
		// Fields start at x 125, and 133 keeps them inside the usable width with a small margin.
		int fieldWidth = getAvailableWidthDp() - 133;
		
		int top = addPicture("KDFS09",0,0);

		//JMB番号
		addWrappedText("JMB番号", 0, top);
		addEditText(2,"",0,1,125,top,fieldWidth,DefinitionStore.getIntItem("INCHK_JMB_NO_DIGIT_MAX")) ;

		//パスワード
		int y = top + 25;
		addWrappedText("JMBﾊﾟｽﾜｰﾄﾞ", 0, y);
		y += addEditText(3,"",1,1,125,y,fieldWidth,DefinitionStore.getIntItem("INCHK_JMB_PWD_DIGIT_MAX2")) ;
		
		//パスワードを表示するSpinner
		String [] jmbLoginValue = {App.getContext().getString(IdResIds.passwordHidden),App.getContext().getString(IdResIds.passwordShown)};
		String [] jmbLoginKey = {"0","1"};
		boolean[] jmbLoginFlag = {true};
		// Spinner id 4 only toggles password display; activateJALScreen reads just ids 2 and 3.
		addValidatedSpinner(4,jmbLoginValue,jmbLoginKey,null,1,125,y,fieldWidth,jmbLoginFlag,1);

		addFooterButton(1, "KDFM0O", "KDFM0P", "");
		addFooterButton(0, "KDFM0I", "KDFM0J", "");
				
		//フォーカス設定
		focusId = 2;
		
		setSoftKeyLabels("戻る", "");
	}
	
	/**
	 * JMB番号登録処理
	 * ・結果-5の場合は紐付け状態に応じて再送または取消電文を送る
	 */
	private void showJmb(){
		// The loop below sends 01160 again or cancels with 20150, depending on the link status
		// returned with result -5, until a final result ends it.
		final String errorMessage = "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)";

		ConfigHolder config = new ConfigHolder();
		config.setCount(0);
		config.setVisible(false);
		
		int result = TransactionManager.startRetryFlow("01160", config);
		// status stays null until a -5 response arrives; it remembers the last link status, so a
		// result 0 after a cancel can be told apart from a real registration.
		String status = null;

		while( true ) {
			Hashtable t = TransactionManager.getLastResponseData();
			if( result == 0 ) {
				// Status "3" means the last call was the 20150 cancel, so success shows the cancel
				// dialog instead of the security code screen.
				if("3".equals(status)) {
					new MessageDialog( 100, "KMG101_CANCEL" ).execute();
				} else {
					if(t.get("w_security_cd") != null){
						securityCode = ((String) t.get("w_security_cd")).toString();
					}
					if(t.get("jmb_no") != null){
						jmbNumber = ((String) t.get("jmb_no")).toString();
					}
					new RegistrationScreen( "KMG003" ).execute();
				}
				return;
			}
			if( result == -1 ) {
				App.exitApp();
				return;
			}
			if( result == -2 ) {
				b_finish = false;
				requestExit();
				return;
			}
			if( result == -3 ) {
				InputValidator.showErrorAndExit(errorMessage);
				return;
			}
			// -3 and every result other than -5 end with the same error dialog.
			if( result != -5 ) {
				InputValidator.showErrorAndExit(errorMessage);
				return;
			}

			//紐付け状態(取得できない場合は2)
			if(t == null || t.get("jmb_lnk_st") == null){
				status = "2";
			}else{
				status = ((String) t.get("jmb_lnk_st")).toString();
			}

			// Statuses 0, 1 and 2 send 01160 again with a fresh config, and the loop then checks
			// the new result.
			if("0".equals(status)
					||"1".equals(status)
					||"2".equals(status)
					){
				ConfigHolder retry = new ConfigHolder();
				retry.setCount(0);
				retry.setVisible(false);
				result = TransactionManager.startRetryFlow("01160", retry);
				continue;
			}
			// A status other than 0 to 3 leaves the loop and shows the error after it.
			if(!"3".equals(status)){
				break;
			}
			ConfigHolder cancel = new ConfigHolder();
			cancel.setCount(0);
			cancel.setVisible(false);
			// Status 3 sends the 20150 cancel. For example, -5 with status "3" followed by 20150
			// returning 0 shows KMG101_CANCEL on the next pass.
			result = TransactionManager.startTransaction("20150", cancel);
		}
		// Reached only through the break for an unknown link status.
		InputValidator.showErrorAndExit(errorMessage);
	}
	
	/**
	 * 業態選択画面作成
	 */
	private void makeTopScreen() {
		// Status 8001 exits the app before the service checks run.
		if(FelicaCardManager.queryStatusDefault() == 8001) {
			App.exitApp();
		}
	
		try{
			// Both checks share one try, so if either throws, both flags are false and every
			// button stays enabled.
			serviceFlag[0] = InputValidator.isServiceEnabledFor(1);
			serviceFlag[1] = InputValidator.isServiceEnabledFor(2);
		}catch(Exception e){
			serviceFlag[0] = false; serviceFlag[1] = false;
		}
		
		addPicture("KDFSZ0",0,0);//説明文 
		
		// Ids 1 and 2 choose trade types 02 and 03, id 3 starts model change, and id 4 (added
		// below) opens the handling URL.
		addFooterButton(1, "KDFMa0", "KDFMa1", "");
		addFooterButton(2, "KDFMaC", "KDFMaD", "");
		addFooterButton(3, "KDFMa3", "KDFMa4", "");
		
		//フォーカス設定
		focusId =1;
					
		//利用状況に応じてボタンを無効にする
		if(serviceFlag[0])
			setButtonEnabled(3, false);
		// When index 1 is set, both trade type buttons are disabled and focus moves to the model
		// change button.
		if(serviceFlag[1])
		{
			setButtonEnabled(1, false);
			setButtonEnabled(2, false);
			focusId = 3;
		}

		addFooterButton(4, "KDFMa9", "KDFMaA", "");
		setSoftKeyLabels("", "終了");
	}
	
	/**
	 * 業態選択画面表示制御メソッド
	 * 
	 * @param option 押されたボタンの値(1:業態02,2:業態03,3:機種変更,4:URLへ遷移)
	 * 
	 */
	private void activateTopScreen(int option) {
		// The trade type buttons work only while serviceFlag[1] is false, matching the disabled
		// buttons; the chosen type is stored in InputValidator.tradeType before KMG000 reads it.
		if(!serviceFlag[1] && (1 == option || 2 == option))
		    {
			    if( 1 == option ) {
					InputValidator.tradeType = "02";
				}
				if( 2 == option ) {
					InputValidator.tradeType = "03";
				}
		    	new RegistrationScreen( "KMG000" ).execute();
			}
		if( !serviceFlag[0] && 3 == option ) {
			new RegistrationScreen( "KMG400" ).execute();
		}
		// Option 4 returns at once and skips the refresh below.
		if(4 == option) {
			InputValidator.canInvokeApp(DefinitionStore.getAppItemString("HANDLING_URL_ANDROID_STR"));
			return;
		}
		
		// This runs for every press handled here other than 4, after any screen started above;
		// once KMG402 has set b_finish, the top screen exits instead of refreshing.
		if( b_finish ) {									//機種変更からの遷移
			FelicaCardManager.queryStatusDefault();
			requestExit();
		} else {
            try{
	            if(FelicaCardManager.queryStatusDefault() == 8001) {
	        	    App.exitApp();
	            }
	            // The flags are checked again and the buttons disabled to match; focus leaves a
	            // button that has just been disabled. A throw here leaves the buttons as they
	            // were.
	            serviceFlag[0] = InputValidator.isServiceEnabledFor(1);
			    if(serviceFlag[0]) {
			    	setButtonEnabled(3, false);
			    	if(focusId == 3)
						focusId =1;
			    }
	            serviceFlag[1] = InputValidator.isServiceEnabledFor(2);
			    if(serviceFlag[1]) {
			    	setButtonEnabled(1, false);
			    	setButtonEnabled(2, false);
			    	if(focusId == 1)
						focusId =3;
			    }
            }catch(Exception e){}
		}
	}	
	
	/**
	 * JALログイン画面表示制御メソッド
	 * @param option 押されたボタンの値(0:戻る,1:次へ)
	 */
	private void activateJALScreen(int option) {
		int i;

		//formValues初期化
		formValues = new String[11];
		// formValues is replaced by eleven empty strings on every press, including back, so
		// nothing from an earlier pass reaches KMG001.
		for(i=0;i<formValues.length;i++){
			formValues[i] = "";
		}

		if(option == 0){
			requestBack();
		}
		
		if(option == 1){
			String [] jmbLoginInput = new String[2];
			
			for(i=0;i<jmbLoginInput.length;i++){
				jmbLoginInput[i] = getInputText(i+2);
			}

			// Only the password field (id 3) is cleared; the number field keeps its input.
			setEditText(3,"");

			//JMB番号
			if(!InputValidator.isValidJmbNo(jmbLoginInput[0])) return;
			//JMBパスワード
			if(!InputValidator.isValidJmbPassword(jmbLoginInput[1])) return;

			//jmbNoが7桁だったときのみ先頭に付加
			if(jmbLoginInput[0].length() == 7)
			{
				// A 7-digit number gets the default prefix, e.g. "1234567" becomes "001234567";
				// any other length is sent as entered.
				jmbLoginInput[0] = DEFAULT_JMB_NO+jmbLoginInput[0];
			}
			ConfigHolder config = new ConfigHolder();
			config.putValue("jmb_no", jmbLoginInput[0]);
			config.putValue("jmb_pwd", jmbLoginInput[1]);
			config.setCount(0);
			config.setVisible(false);
			
			// 01140 returns the profile data used to pre-fill the member form.
			int result = TransactionManager.startFlowWithoutConfirm("01140", config);
			switch(result) {
			case 0:
				Hashtable t = TransactionManager.getLastResponseData();
				// Each profile field fills its formValues slot, and a missing field becomes "" so
				// later concat and length calls get a string.
				formValues[0] = (String)t.get("jmb_kanji_sei");
				formValues[0] = formValues[0]==null?"":formValues[0];
				formValues[1] = (String)t.get("jmb_kanji_mei");
				formValues[1] = formValues[1]==null?"":formValues[1];
				formValues[2] = (String)t.get("jmb_kana_sei");
				formValues[2] = formValues[2]==null?"":formValues[2];
				formValues[3] = (String)t.get("jmb_kana_mei");
				formValues[3] = formValues[3]==null?"":formValues[3];
				formValues[4] = (String)t.get("jmb_bdt");
				formValues[4] = formValues[4]==null?"":formValues[4];
				formValues[5] = (String)t.get("jmb_tel_no");
				formValues[5] = formValues[5]==null?"":formValues[5];	

				// The address is local part, "@", then domain; with only a domain it starts with
				// "@", and with neither it is empty.
				StringBuilder mailAddress = new StringBuilder();
				if(t.get("jmb_mob_add_local_part") != null){
					mailAddress.append(((String) t.get("jmb_mob_add_local_part")).toString());
				}

				//各情報を@を間に挟んで追加
				if(t.get("jmb_mob_add_domain_part") != null){
					mailAddress.append("@");
					mailAddress.append(((String) t.get("jmb_mob_add_domain_part")).toString());
				}
                formValues[6] = mailAddress.toString();
				if(t.get("jmb_no") != null){
					// formValues[10] keeps the number as returned by 01140, which the confirm
					// screen shows and 01150 sends.
					formValues[10] = ((String) t.get("jmb_no")).toString();
				}

				// makeMemberScreen does not reset formValues for type 03, so these values appear
				// in the fields.
				new RegistrationScreen( "KMG001" ).execute();
				break;
			case -1:
				App.exitApp();
				break;
			case -2:
				b_finish = false;
				requestExit();
				break;
			default:
				break;
			}
			System.gc();
		}
	}

	/**
	 * 未成年時に表示する保護者情報入力画面
	 */
	private void makeConfirmAgentScreen() {
		int top;

		// The extra image appears only when sharedText is "KMGB10"; the path from KMG001 stores
		// "KMG001" instead.
		if("KMGB10".equals(DisplayScreen.sharedText)) {
			top = addImageResource("KDFBZ4", 0, 0);
		} else {
			top = 0;
		}
		
		// base is the y position below both header images.
		int base = top + addPicture("KDFS94",0,top);

		//漢字(姓)
		int y = base + 25;
		addWrappedText("漢字氏名", 0, y);
		addWrappedText("姓", 105, y);
		addEditText(2,"",0,4,128,y,182,DefinitionStore.getIntItem( "INCHK_KNJSNAME_DIGIT_MAX" ) / 2);
		//漢字(名)
		y = base + 50;
		addWrappedText("名", 105, y);
		addEditText(3,"",0,4,128,y,182,DefinitionStore.getIntItem( "INCHK_KNJNAME_DIGIT_MAX" ) / 2);
		
		//カナ(姓)
		y = base + 75;
		addWrappedText("カナ氏名", 0, y);
		addWrappedText("姓", 105, y);
		addEditText(4,"",0,4,128,y,182,DefinitionStore.getIntItem( "INCHK_KANASNAME_DIGIT_MAX" )  / 2);
		//カナ(名)
		y = base + 100;
		addWrappedText("名", 105, y);
		addEditText(5,"",0,4,128,y,182,DefinitionStore.getIntItem( "INCHK_KANANAME_DIGIT_MAX" ) / 2);
		
		//保護者続柄
		y = base + 125;
		addWrappedText("保護者続柄", 0, y);
		// Index 0 has an empty label and key, so leaving the first entry selected gives an empty
		// value that isValidRequired checks.
		String [] relationValue = {"","","","","",""};
		String [] relationKey = {"","","","","",""};
		relationValue[1] = DefinitionStore.getAppItemString( "RELATIONSHIP_FATHER_STR" );
		relationValue[2] = DefinitionStore.getAppItemString( "RELATIONSHIP_MOTHER_STR" );
		relationValue[3] = DefinitionStore.getAppItemString( "RELATIONSHIP_GRANDFATHER_STR" );
		relationValue[4] = DefinitionStore.getAppItemString( "RELATIONSHIP_GRANDMOTHER_STR" );
		relationValue[5] = DefinitionStore.getAppItemString( "RELATIONSHIP_OTHER_STR" );
		relationKey[1] = DefinitionStore.getAppItemString( "RELATIONSHIP_FATHER_STR" );
		relationKey[2] = DefinitionStore.getAppItemString( "RELATIONSHIP_MOTHER_STR" );
		relationKey[3] = DefinitionStore.getAppItemString( "RELATIONSHIP_GRANDFATHER_STR" );
		relationKey[4] = DefinitionStore.getAppItemString( "RELATIONSHIP_GRANDMOTHER_STR" );
		relationKey[5] = DefinitionStore.getAppItemString( "RELATIONSHIP_OTHER_STR" );
		// Spinner id 6 is read as agentInput[4] in activateConfirmAgentScreen.
		addSpinner(6,relationValue,relationKey,1,128,y,182);

		addFooterButton(1, "KDFM0Q", "", "");
		addFooterButton(0, "KDFM0I", "", "");

		//フォーカス設定・ソフトキー
		focusId = 2;
		setSoftKeyLabels("戻る", "");
	}

	/**
	 * 保護者情報入力画面表示制御メソッド
	 * @param option 押されたボタンの値(0:戻る,1:次へ)
	 */
	private void activateConfirmAgentScreen(int option) {

		// The guardian values are only checked, not stored; going on reuses formValues from
		// KMG001.
		if(option == 0){
			requestBack();
		}
		
		String [] agentInput = new String[6];
		
		if(option == 1){
			for(int i=0;i<6;i++){
				// Ids 2 to 7 map to agentInput[0] to [5], so the relationship spinner (id 6) is
				// agentInput[4].
				agentInput[i] = getInputText(i+2);
			}

			//漢字氏名
			if(!InputValidator.isValidKanjiShortName(agentInput[0])) return;
			if(!InputValidator.isValidKanjiFullName(agentInput[1])) return;
			//カナ氏名
			if(!InputValidator.isValidKanaShortName(agentInput[2])) return;
			if(!InputValidator.isValidKanaName(agentInput[3])) return;
			//保護者続柄
			if(!InputValidator.isValidRequired(agentInput[4])) return;

			//画面遷移
			if("KMGB10".equals(DisplayScreen.sharedText)){
				// With sharedText "KMGB10" control leaves this class for WaonScreen KMGB11;
				// otherwise it goes on to the KMG002 confirm screen.
				new WaonScreen("KMGB11").execute();
				System.gc();
			}else{
				new RegistrationScreen("KMG002").execute();
				System.gc();
			}
		}
	}
		
	/**
	 * メニュー選択時実行処理
	 */
	@Override
	public void onSoftKey1() {
		// On KMG001 the soft key clears all entered values like the back button; on KMG003 it
		// wakes code waiting on this instance.
		if(screen == "KMG001"){
			for(int i=0;i<formValues.length; i++){
				formValues[i] = "";
			}
			requestBack();
		}else if(screen == "KMG003"){
			wakeup();
		}else{
			super.onSoftKey1();
		}
	}

	/**
	 * 画面入力時実行処理
	 */
	@Override
	public void onIdle(int opt) {
		// The ids are distinct, so each press reaches at most one handler; ids without a handler,
		// such as KMG402, ignore presses.
		if(screen == "KMG000")	{		//利用規約画面
			activateServiceRulesScreen(opt);
		}
		if(screen == "KMG001")	{		//登録情報入力画面
			activateMemberScreen(opt);
		}
		if(screen == "KMG002")	{		//登録情報確認画面
			activateConfirmScreen(opt);	
		}
		if(screen == "KMG003")	{		//セキュリティ番号通知画面
			activateFinalScreen(opt);	
		}
		
		if(screen == "KMG004"){			//JALログイン画面
			activateJALScreen(opt);
		}
		if(screen == "KMG400")	{		//機種変更画面
			activateModelChngScreen(opt);
		}
		if(screen == "KMG401")	{		//機種変更　残高照会
			activateModelChngCnfrmScreen(opt);
		}
		if(screen == "KMGZ00")	{		//業態選択画面
			activateTopScreen(opt);
		}
		if(screen == "KMG008")	{		//登録情報入力画面(未成年の場合)
			activateConfirmAgentScreen(opt);
		}
	}

	
	/**
	 * 機種変更確認画面作成
	 */
	private void makeModelChngCnfrmScreen() {
		int pos;
		// ap_type comes from the 18110 response passed in by activateModelChngScreen; for values
		// other than "02" and "03" no header picture is shown.
		if("02".equals(params.get("ap_type"))) {
			pos = addPicture("KDFS41",0,0);
		}
		else if("03".equals(params.get("ap_type"))) {
			pos = addPicture("KDFS44",0,0);
		}
		else {
			pos = 0;
		}

		pos += 25;
        
		//WAON残高
		int y = pos + addWrappedText("WAON残高", 0, pos);
		// Balances are shown through formatWithCommas, and the point balance is added only for
		// ap_type "02".
		addWrappedText(InputValidator.formatWithCommas((String) params.get("waon_bl")), 0, y);
		y += 25;

		if("02".equals(params.get("ap_type"))){
			//ポイント残高
			y += addWrappedText("WAONﾎﾟｲﾝﾄ残高", 0, y);
			addWrappedText(InputValidator.formatWithCommas((String) params.get("waon_point_bl"))
					.concat("ﾎﾟｲﾝﾄ"), 0, y);
		}

		addHalfButton(1, "KDFC43", "KDFC44", "", getAvailableWidthDp() / 2, y + 25);

		addFooterButton(0, "KDFM0I", "KDFM0J", "");
		
		//フォーカス設定
		focusId = 1;
		setSoftKeyLabels("戻る", "");
	}
	
	/**
	 * 機種変更画面
	 */
	private void makeModelChangeScreen() {
		//機種変更コードを保持
		modelCode = screen;

		// modelCode above is set to this screen id, "KMG400", each time the screen is built.
		int top = addPicture("KDFS40",0,0);

		//機種変更反映用パスワード
		addWrappedText("機種変更反映用ﾊﾟｽﾜｰﾄﾞ", 0, top + 25);
		int y = top + 50;
		// The model change password is entered in three fields of up to 3 characters (ids 3 to 5),
		// which are joined before sending.
		addEditText(3, "", 0, 2, 0, y, 90, 3 );
		addWrappedText("-", 95, y);
		addEditText(4, "", 0, 2, 110, y, 90, 3 );
		addWrappedText("-", 205, y);
		addEditText(5, "", 0, 2, 220, y, 90, 3);
		
		int pos = top + 75;
		pos += addPicture("KDFS43",0,pos) + 50;

		pos += addWrappedText("■本人認証", 0, pos) + 25;
		pos += addPicture("KDFS46",0,pos);

		//カナ氏名
		y = pos + 25;
		addWrappedText( "カナ氏名", 0, y);
		addWrappedText( "姓", 105, y);
		// Ids 6 to 9 hold the kana names, birthday and phone number checked in
		// activateModelChngScreen.
		addEditText(6, "", 0, 4, 128, y, 182, DefinitionStore.getIntItem( "INCHK_KANASNAME_DIGIT_MAX" ) / 2);
		y = pos + 50;
		addWrappedText( "名", 105, y);
		addEditText(7, "", 0, 4, 128, y, 182, DefinitionStore.getIntItem( "INCHK_KANANAME_DIGIT_MAX" ) / 2);

		//生年月日
		y = pos + 75;
		addWrappedText( "生年月日", 0, y);
		addEditText(8, "", 0, 1, 105, y, 205, DefinitionStore.getIntItem( "INCHK_BIRTHDAY_DIGIT_CONST" ));

		//(共通)画像(電話番号)
		y = pos + 100;
		y += addPicture("KDFS04",0,y);

		//電話番号
		addWrappedText("電話番号", 0, y);
		addEditText(9, "", 0, 1, 105, y, 205, DefinitionStore.getIntItem( "INCHK_TELNO_DIGIT_MAX" ));
		
		addPicture("KDFS47",0,y + 25);
		
		//ソフトキー
		addFooterButton(1, "KDFM0O", "KDFM0P", "");
		// Button 2 opens the inquiry URL configured as INQUIRY_TEL_URL.
		addFooterButton(2, "KDFMi6", "KDFMi7", "");
		addFooterButton(0, "KDFM0I", "KDFM0J", "");

		//フォーカス設定
		focusId = 3;
		setSoftKeyLabels("戻る", "");
	}
	
	/**
	 * 機種変更画面表示制御メソッド
	 * @param opt 押されたボタンの値(0:戻る,1:次へ,2:問合せURL)
	 */
	private void activateModelChngScreen(int opt) {
		if( 1 == opt ) {
			//入力チェック
			if(!InputValidator.isValidKshPasswords(getInputText(3), getInputText(4), getInputText(5))) return;
			if(!InputValidator.isValidKanaShortName(getInputText(6))) return;
			if(!InputValidator.isValidKanaName(getInputText(7))) return;
			if(!InputValidator.isValidBirthday(getInputText(8))) return;	
			if(!InputValidator.isValidPhoneNumber(getInputText(9))) return;
			
			Map changeParams = new HashMap();
			// The three parts are joined with no separator, e.g. "123", "456", "789" become
			// "123456789".
			changeParams.put("model_chng_pwd", getInputText(3) + getInputText(4) + getInputText(5));
			changeParams.put("kana_sname", getInputText(6));
			changeParams.put("kana_name", getInputText(7));
			changeParams.put("birthday", getInputText(8));
			changeParams.put("tel_no", getInputText(9));
			
			ConfigHolder config = new ConfigHolder();
			config.putValue("model_chng_pwd", (String) changeParams.get("model_chng_pwd"));
			config.putValue("kana_sname", (String) changeParams.get("kana_sname"));
			config.putValue("kana_name", (String) changeParams.get("kana_name"));
			config.putValue("birthday", (String) changeParams.get("birthday"));
			config.putValue("tel_no", (String) changeParams.get("tel_no"));
			
			config.setCount(0);
			config.setVisible(false);
			// Only result 0 moves on; any other result keeps the user on this screen.
			if(TransactionManager.startSimpleTransaction("18110", config) == 0){
				Hashtable table = TransactionManager.getLastResponseData();
				changeParams.put("waon_bl", table.get("waon_bl"));
				changeParams.put("waon_point_bl", table.get("waon_point_bl"));
				changeParams.put("ap_type", table.get("ap_type"));
				// changeParams carries both the entered values and the 18110 balances, so KMG401
				// can show the balances and send the same values again.
				new RegistrationScreen( "KMG401", changeParams ).execute();
			}
		}

		if(2 == opt ) {
			InputValidator.canInvokeApp(DefinitionStore.getAppItemString("INQUIRY_TEL_URL"));
		}
		
		if(0 == opt ) {
			this.requestBack();
		}
	}

	/**
	 * 機種変更確認画面表示制御メソッド
	 * @param opt 押されたボタンの値(0:戻る,1:反映)
	 */
	private void activateModelChngCnfrmScreen(int opt) {
		if( 1 == opt ) {
			ConfigHolder config = new ConfigHolder();
			// 18120 resends the exact values that 18110 accepted, taken from params.
			config.putValue("model_chng_pwd", (String) params.get("model_chng_pwd"));
			config.putValue("kana_sname", (String) params.get("kana_sname"));
			config.putValue("kana_name", (String) params.get("kana_name"));
			config.putValue("birthday", (String) params.get("birthday"));
			config.putValue("tel_no", (String) params.get("tel_no"));
			
			config.setCount(0);
			config.setVisible(false);
			
			// 0 leads to the KMG402 completion, -1 shows an error and exits, -2 exits this screen,
			// and other results are ignored.
			int result = TransactionManager.startFlowWithoutConfirm("18120", config);
			switch(result){
			case 0:
				new RegistrationScreen( "KMG402" ).execute();
				break;
			case -1:
				InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
				break;
			case -2:
				b_finish = false;
				requestExit();
				break;
			}
		}
		if(0 == opt ) {
			// Back returns to KMG400, whose fields still hold the entered values.
			this.requestBack();
		}
	}
}
