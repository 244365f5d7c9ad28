/*
 * A screen offering to fetch the latest version or exit, plus static helpers that download data
 * files and store them. applyAll pairs each file number in fileNos with the URL at the same index
 * and calls downloadAndApply for each. When a file's area version changes, it reloads that file's
 * campaign banner bitmaps. Each failure shows a MessageDialog with code 10 and returns false.
 */
package app.core;

import waon.app.App;
import waon.app.CampaignBanner;

/**
 * バージョンアップダイアログ
 */
public class VersionUpdater extends DisplayScreen {
	/** エラーメッセージ */
	private static final String errorMessage = DefinitionStore.getLabeledItem("MSG_KMMZ2T");
	/** エラーメッセージ */
	private static final String invalidMessage = DefinitionStore.getLabeledItem("MSG_KMMZ3M");
	/** テーブル */
	private static final int fileNos[] = new int[] {
			1,
			2,
			3,
			4,
			5
	};

	/**
	 * コンストラクタ
	 */
	private VersionUpdater() {
		super("VerUp");

		// addPicture's return value plus 50 becomes the y position of the half button.
		int y = 50 + addPicture("KDFSZV", 0, 0);

		// 最新バージョン情報取得
		addHalfButton(1, "KDFCZ6", "KDFCZ7", "",	getAvailableWidthDp() / 2, y);

		// キャンセル選択
		addFooterButton(0, "KDFM0L", "KDFM0M", "");

		// 選択肢1を初期フォーカスに
		focusId = 1;

		// ソフトキー
		setSoftKeyLabels("", "\u7d42\u4e86");
	}

	/**
	 * フラグ判定
	 * @param flag フラグ
	 * @return 有効状態ならtrue、そうでなければfalse
	 */
	public static boolean isEnabledFlag(String flag) {
		// Keeps the last two characters for any length other than 2, then compares them with "01".
		// "1" becomes "001".substring(1)="01", giving true, while "" gives "00", giving false.
		// flag must not be null.
		int len = flag.length();
		String s = 2 != len ? ("00" + flag).substring(len) : flag;
		return s.equals("01");
	}

	/**
	 * データ取得→適用
	 * @param fileNo テーブル
	 * @param durl URL
	 * @return 成功ならtrue、そうでなければfalse
	 */
	public static boolean downloadAndApply(int fileNo, String durl) {
		// A null, empty or blank URL counts as success and writes nothing.
		if(durl == null) return true;
		if(durl.trim().length() > 0) {
			try {
				// データ取得
				byte[] data = TransactionManager.fetchBytes(durl);
				// fetchBytes reports its status through the static resultCode. The message is
				// cleared before mapping so a stale one is not shown, and it becomes blank when no
				// text is mapped.
				int resultCode = TransactionManager.resultCode;
				if(0 != resultCode) {
					TransactionManager.errorMessage = null;
					TransactionManager.setMessageForResultCode(resultCode);
					if(TransactionManager.errorMessage == null) TransactionManager.errorMessage = "";
					new MessageDialog(10, TransactionManager.errorMessage).execute();
					return false;
				}
				// Null and zero-length data both show the general error message.
				if(data == null) {
					new MessageDialog(10, errorMessage).execute();
					return false;
				} else if(data.length <= 0) {
					new MessageDialog(10, errorMessage).execute();
					return false;
				} else {
					// Only data that passes validateBytes is written to the file for fileNo.
					if(DefinitionStore.validateBytes(data)) {
						DefinitionStore.writeFile(App.getContext(), fileNo, data);
					} else {
						new MessageDialog(10, invalidMessage).execute();
						return false;
					}
				}
			} catch (Exception e) {
				new MessageDialog(10, errorMessage).execute();
				return false;
			}
		}

		return true;
	}

	/**
	 * データ取得→適用(キャンペーンバナーも)
	 *
	 * @param durls URLリスト(配列)
	 * @param latest trueならURLがあるときにアニメーションを表示する
	 * @return 成功ならtrue、そうでなければfalse
	 */
	public static boolean applyAll(String[] durls, boolean latest) {
		FrameAnimation anime = null;
		try {
			int length = fileNos.length;
			// Each URL lines up by index with fileNos, so the two arrays must be the same
			// length.
			if(length != durls.length) {
				// A null durls throws inside try and also returns false.
				new MessageDialog(10, errorMessage).execute();
				return false;
			}
			// 取得対象のURLがあればアニメーション開始
			if(latest) {
				// Starts the animation once, at the first non-empty URL. A blank URL also starts
				// it, even though downloadAndApply skips it.
				for(int i = 0; i < length; i++) {
					if(durls[i] != null && durls[i].length() > 0) {
						anime = new FrameAnimation();
						anime.play(0);
						break;
					}
				}
			}

			for(int i = 0; i < length; i++) {
				// Area versions are compared before and after each download; a null version throws
				// and makes applyAll return false. The first failure stops the loop, leaving files
				// already written in place.
				String version = DefinitionStore.getAreaVersion(App.getContext(), fileNos[i]);
				if(!downloadAndApply(fileNos[i], durls[i])) return false;
				boolean changed = !version.equals(DefinitionStore.getAreaVersion(App.getContext(), fileNos[i]));

				// バージョンが変わったらビットマップを再読込
				if(changed) {
					CampaignBanner bnr = CampaignBanner.instance;
					if(bnr != null) bnr.loadBitmapGroup(fileNos[i]);
				}
			}

		} catch (Exception e) {
			return false;
		} finally {
			// Stops the animation on every exit path, success or failure.
			if(anime != null) anime.stopLoop();
		}
		return true;
	}

	/**
	 * バージョンアップ画面表示
	 * @return 常にfalse
	 */
	public static boolean runUpdate() {
		// Shows the screen and then requests garbage collection; always returns false.
		new VersionUpdater().execute();

		System.gc();
		return false;
	}

	// ///////////////////////////////////////////////////
	// イベント
	// ///////////////////////////////////////////////////
	@Override
	public void onIdle(int id) {
		// Id 1 is the half button and id 0 the footer button added in the constructor.
		if(id == 1) App.openUrl(2, null);
		if(id == 0) App.exitApp();
	}

}
