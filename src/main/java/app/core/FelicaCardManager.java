/*
 * Reads a FeliCa card's identity, status bit fields, three history records, limits, dates and
 * purse balance into public static fields, and controls enabling and disabling the chip with a
 * shared activation count. A caller first activates through activateFelica or showActivationError,
 * then reads with queryStatus, checkCardStatus, checkFelicaAvailability or readBlocks, and
 * balances each successful activation with releaseFelica. A card read opens the handle from
 * App.getFelica(), selects 65024, reads a list of blocks through readBlockList into one flat byte
 * array, and parseField cuts bit fields out of it by list position and bit offset.
 * checkCardStatus, checkCardPresence and readAllBlocks retry a failed read up to maxRetries times.
 * When testMode is set, fixed values from loadTestData or empty blocks replace card access.
 */
package app.core;

import android.content.Context;

import com.felicanetworks.mfc.AppInfo;
import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.Data;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaEventListener;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.PurseData;
import com.felicanetworks.mfc.RandomData;

import java.util.Calendar;
import java.util.Date;

import waon.app.App;

/**
 * All members are static, so every caller shares one set of card fields, which each read
 * overwrites, and one activation count. The rows of blockLayout hold a service code, a block count
 * and a flag; the 11 rows total 40 blocks, and their order is the output order of readAllBlocks
 * and createEmptyBlocks.
 */
public abstract class FelicaCardManager {

	/** ブロック構成(サービスコード, ブロック数, フラグ) */
	public static int[][] blockLayout = {
	{ 0x67CF, 7, 1 },
	{ 0x67CB, 4, 0 },
	{ 0x680F, 4, 1 },
	{ 0x680B, 9, 0 },
	{ 0x6817, 1, 0 },
	{ 0x684F, 2, 1 },
	{ 0x684B, 3, 0 },
	{ 0x688F, 2, 1 },
	{ 0x688B, 3, 0 },
	{ 0x68CF, 2, 1 },
	{ 0x68CB, 3, 0 } };

	/** テストデータを使うかどうか */
	private static boolean testMode = App.DEBUG;

	/** クラス動作ロック用オブジェクト */
	private static final Object lock = new Object();

	/** activateFelica の保持回数 */
	private static int activationCount = 0;

	/** IDmの16進文字列 */
	public static String idmHex;
	/** IDmの byte配列 */
	public static byte[] idmBytes;
	/** IC Codeの16進文字列 */
	public static String icCodeHex;
	/** IC Codeの2バイトを入れ替えた16進文字列 */
	public static String icCodeReversed;
	/** コンテナ発行情報の16進文字列 */
	public static String containerIssueHex;
	/** コンテナ発行情報の byte配列 */
	public static byte[] containerIssueBytes;

	/* 以下、カードから読み取った値 */
	public static String issueFlagF;
	/**
	 * These hold strings of binary digits from toBinaryString, as wide as the field read, for
	 * example "01" for a 2-bit field; loadTestData fills them in the same shape.
	 */
	public static String statusG;
	public static String statusH;
	public static String cardStatusJ;
	public static String statusK;
	public static String statusL;
	public static String statusM;
	/**
	 * 4-bit binary strings read from bit 6 of byte 11 of each of the three history records.
	 */
	public static String historySeqBits1;
	public static String historySeqBits2;
	public static String historySeqBits3;
	/** カードID */
	public static String cardId;
	/**
	 * Purse value after the byte reversal in readCardData or readCardFields; loadTestData sets
	 * 0x0640, which is 1600.
	 */
	public static int balance;
	public static String cardSubcodeO;
	/**
	 * Use amounts are unsigned 18-bit fields and charge amounts are unsigned 17-bit fields of each
	 * history record.
	 */
	public static int historyUseAmount1;
	public static int historyChargeAmount1;
	public static int historyUseAmount2;
	public static int historyChargeAmount2;
	public static int historyUseAmount3;
	public static int historyChargeAmount3;
	/**
	 * Years are the raw 7-bit values read from the card, with no 2000 added, unlike the dates
	 * built by parseDate.
	 */
	public static int historyYear1;
	public static int historyKind1;
	public static int historyMonth1;
	public static int historyDay1;
	public static int historyHour1;
	public static int historyMinute1;
	public static int historyKind2;
	public static int historyYear2;
	public static int historyMonth2;
	public static int historyDay2;
	public static int historyHour2;
	public static int historyMinute2;
	public static int historyKind3;
	public static int historyYear3;
	public static int historyMonth3;
	public static int historyDay3;
	public static int historyHour3;
	public static int historyMinute3;
	/**
	 * readCardData fills limitP and limitQ as unsigned 17-bit values and limitR and limitS as
	 * signed 24-bit values through extractSignedBits.
	 */
	public static int limitP;
	public static int limitQ;
	public static int limitR;
	public static int limitS;
	/**
	 * 2-bit binary string from byte 3 of list position 8 in readCardData.
	 */
	public static String historyNextSlotBits;
	/**
	 * 8-character binary strings; isSameCard compares issueCodeW with its previous value.
	 */
	public static String issueCodeW;
	public static String issueCodeB0;
	public static String issueCodeA0;
	public static String issueCodeC0;
	/**
	 * Big-endian 16-bit value from bytes 14 and 15 of the purse block, where readBlockList puts
	 * the execution id.
	 */
	public static int issueCount;
	/** 有効期限 */
	public static Date expiryDate;
	/** blockLayout 内のサービスコードの列番号 */
	private static int serviceCodeIndex = 0;
	/** blockLayout 内のブロック数の列番号 */
	private static int lengthIndex = 1;

	/** 発行日 */
	public static Date issueDate;
	/**
	 * activateFelica の完了待機タイムアウト(ミリ秒)
	 */
	private static int activationTimeoutMs = 10000;
	/**
	 * activateFelica の完了フラグ
	 */
	private static boolean activationDone;
	/**
	 * activateFelica の結果
	 */
	private static int activationResult;
	/**
	 * FeliCa アクセスの最大試行回数
	 */
	private static int maxRetries = 5;

	/**
	 * カード情報を読み取る(アクセスエラー時はメッセージを表示する)
	 *
	 * @return 結果コード(0:正常, 8001:アクセスエラー, 8002:カード未検知)
	 */
	public static int queryStatusDefault() {
		// Passing true makes checkCardPresence show a message dialog once all retries have failed.
		return queryStatus(true);
	}

	/**
	 * カード情報を読み取る
	 *
	 * @param showError
	 *            アクセスエラー時にメッセージ表示するかどうか
	 * @return 結果コード(0:正常, 8001:アクセスエラー, 8002:カード未検知)
	 */
	public static int queryStatus(boolean showError) {
		// Holding lock keeps this read from running at the same time as checkFelicaAvailability,
		// activateFelica or releaseFelica.
		synchronized (lock) {
			return checkCardPresence(showError);
		}
	}

	/**
	 * テスト用データ取得
	 *
	 * @return 結果コード(0:正常)
	 */
	public static int loadTestData() {

		// Overwrites the card fields with fixed values without touching the card; App.startCode
		// must have at least four characters, because characters up to the fourth are taken below.
		issueFlagF = "01";
		statusG = "01";
		// statusH is "01" only when the start code begins with "2", so in other cases isCardReady
		// returns false.
		statusH = "2".equals(App.startCode.substring(0, 1)) ? "01" : "00";
		statusM = "01";
		// Date(long) takes milliseconds since the epoch.
		issueDate = new Date(1179232000);
		cardStatusJ = "01";
		statusK = "01";
		statusL = "01";
		cardId = "3456789012345678";
		balance = 0x0640;
		cardSubcodeO = "01";
		limitP = 0;
		limitQ = 0;
		limitR = 2000;
		limitS = 3000;
		historyKind1 = 15;

		historySeqBits1 = "0000";
		historyUseAmount1 = 0;
		historyChargeAmount1 = 300;
		historyMonth1 = 12;
		historyDay1 = 22;
		historyKind2 = 1;

		historySeqBits2 = "0000";
		historyUseAmount2 = 500;
		historyChargeAmount2 = 0;
		historyMonth2 = 10;
		historyDay2 = 20;
		historyKind3 = 12;

		historySeqBits3 = "0010";
		historyUseAmount3 = 0;
		historyChargeAmount3 = 2000;
		historyMonth3 = 12;
		historyDay3 = 20;

		historyNextSlotBits = "01";
		issueCodeW = "00000000";
		issueCodeB0 = "00000000";
		issueCodeA0 = "00000000";
		issueCodeC0 = "00000000";
		issueCount = 1;
		expiryDate = new Date(Long.parseLong("1183860660796"));

		// getBytes yields the character codes of the digits, not parsed hex, so 16 characters give
		// 16 bytes and "00010000" gives 8.
		containerIssueBytes = new String("0010000000010000").getBytes();
		idmBytes = "00010000".getBytes();

		// 起動コード3桁目が1の場合
		if ("1".equals(App.startCode.substring(2, 3))) {
			issueFlagF = "00";
			statusG = "00";
		}

		// 起動コード4桁目が1の場合
		if ("1".equals(App.startCode.substring(3, 4))) {
			limitP = 3000;
			limitQ = 5000;

		}

		return 0;	
	}

	/**
	 * カードの存在を確認し、カード情報の一部を読み取る。
	 *
	 * @return 結果コード(0:正常, 8001:アクセスエラー, 8002:カード未検知)
	 */
	public static int checkFelicaAvailability() {
		// Test mode returns without taking lock.
		if (testMode) {
			return loadTestData();
		}
		synchronized (lock) {
			Felica fe = App.getFelica();
			try {
				fe.open();
				// If getKeyVersion throws, readCardFields is skipped and the exception is mapped
				// to a result code below.
				fe.select(65024);
				fe.getKeyVersion(26561);
				// Overwrites only the subset of fields that readCardFields parses; the other
				// static fields keep the values of an earlier read.
				readCardFields(fe);
				fe.close();
				return 0;
			} catch (FelicaException e) {
				// There is no retry here, and unlike checkCardStatus this path leaves cardId
				// unchanged when the card is missing.
				if (e.getType() == 11) {
					return 8002; // カード未検知
				}
				return 8001; // アクセスエラー
			}
			finally {
				try {
					// The finally block also runs after the close on the success path, so close is
					// called a second time and any exception from it is ignored.
					fe.close();
				} catch (FelicaException e) {
					// no operation
				}
			}
		}
	}

	/**
	 * カード情報が揃っているか確認する。
	 *
	 * @return 必要なデータがすべて存在すれば true
	 */
	public static boolean isCardReady() {
		// The dates are null when parseDate found "000000", so a card whose dates are unset fails
		// this check.
		if (!"01".equals(statusH)) {
			return false;
		}
		if (!"01".equals(cardStatusJ)) {
			return false;
		}
		if (issueDate == null) {
			return false;
		}
		if (expiryDate == null) {
			return false;
		}
		return true;
	}

	/**
	 * カード情報の一部を読み取る。
	 *
	 * @param fe
	 *            open/selectされたFeliCaハンドル
	 * @throws FelicaException
	 *             読み取りエラー
	 */
	private static void readCardFields(Felica fe) throws FelicaException {
		byte[] block;
		// The list order fixes the positions 0 to 7 passed as blockNum below: 0 and 1 are service
		// 26571 blocks 0 and 1, 2 to 4 are 26575 blocks 0 to 2, 5 is 26635 block 7, 6 is 26699
		// block 0, and 7 is 26647 block 0.
		BlockList blist = new BlockList();
		blist.add(new Block(26571, 0));
		blist.add(new Block(26571, 1));
		blist.add(new Block(26575, 0));
		blist.add(new Block(26575, 1));
		blist.add(new Block(26575, 2));
		blist.add(new Block(26635, 7));
		blist.add(new Block(26699, 0));
		blist.add(new Block(26647, 0));
		block = readBlockList(fe, blist);
		// Worked trace: position 0, byte 13, bit 7, width 2; parseField copies bytes 13 and 14 and
		// returns the last bit of byte 13 followed by the first bit of byte 14, for example "01".
		cardStatusJ = (String) parseField(block, 3, 26571, 0, 13, 7, 2);
		issueDate = (Date) parseField(block, 0, 26571, 1, 3, 0, 24);
		issueCodeW = (String) parseField(block, 3, 26571, 1, 12, 0, 8);
		issueCodeA0 = (String) parseField(block, 3, 26571, 1, 13, 0, 8);
		statusG = (String) parseField(block, 3, 26571, 1, 14, 0, 2);
		statusH = (String) parseField(block, 3, 26571, 1, 15, 6, 2);
		// Starts at byte 44 of the flat array (2 times 16 plus 12) and spans 8 bytes up to byte
		// 51, so it runs into position 3.
		cardId = (String) parseField(block, 2, 26575, 2, 12, 0, 64);
		statusM = (String) parseField(block, 3, 26575, 4, 8, 0, 2);
		issueCodeB0 = (String) parseField(block, 3, 26635, 5, 0, 0, 8);
		issueFlagF = (String) parseField(block, 3, 26635, 5, 4, 0, 2);
		// Signed 24-bit values from bytes 0 to 2 and 3 to 5 of position 6; for example, bytes FF
		// FF FE give -2.
		limitR = (Integer) parseField(block, 6, 26699, 6, 0, 0, 24);
		limitS = (Integer) parseField(block, 6, 26699, 6, 3, 0, 24);
		issueCodeC0 = (String) parseField(block, 3, 26699, 6, 10, 0, 8);
		expiryDate = (Date) parseField(block, 0, 26699, 6, 11, 0, 24);
		// バイト順を反転する
		int rawBalance = (Integer) parseField(block, 4, 26647, 7, 0, 0, 32);
		// readBlockList stored the purse value little-endian, and parseField read those four bytes
		// big-endian, so they are swapped back: rawBalance 0x40060000 gives 0x00000640, which is
		// 1600.
		balance = ((rawBalance >>> 24) & 0xFF)
				| ((((((rawBalance & 0xFF) << 8) | ((rawBalance >>> 8) & 0xFF)) << 8)
						| ((rawBalance >>> 16) & 0xFF)) << 8);
	}

	/**
	 * FeliCa を有効化する。 使用が終わったら releaseFelica() で解除すること。
	 *
	 * @param context
	 *            アプリケーションコンテキスト（許可ファイルリスト取得用）
	 * @return 結果コード（0: 正常、1: エラー、2: FelicaException 種別42、3〜6, 8: errorOccurred
	 *         による通知、7: タイムアウト）
	 */
	public static int activateFelica(Context context) {
		// Test mode reports success without raising activationCount.
		if (testMode) {
			return 0;
		}
		synchronized (lock) {
			// Reference counting: only the first successful call enables the chip, and later calls
			// just add a hold that releaseFelica must remove.
			if (activationCount > 0) {
				// すでに activate 済み → カウントだけ増やす
				activationCount++;
				return 0;
			}
			// Reset before each real attempt so that the result of an earlier attempt cannot be
			// returned.
			activationDone = false;
			activationResult = 0;
			// This thread takes waitLock before starting activation and gives it up only inside
			// wait, so a listener running on another thread cannot set the flag and notify before
			// this thread is waiting.
			Object waitLock = new Object();
			synchronized (waitLock) {
				try {
					App.getFelica()
							.activateFelica(
									DefinitionStore.listPermitFiles(context),
									new FelicaEventListener() {
										@Override
										public void errorOccurred(int eventNum,
												String msg, AppInfo appInfo) {
											// Maps the event number to the result code that
											// showActivationError uses to pick a dialog: 3 to 4, 4
											// to 8, 7 to 3, 8 to 5, 9 to 6, and any other number
											// to 1.
											switch (eventNum) {
											case 3:
												activationResult = 4;
												break;
											case 4:
												activationResult = 8;
												break;
											case 7:
												activationResult = 3;
												break;
											case 8:
												activationResult = 5;
												break;
											case 9:
												activationResult = 6;
												break;
											default:
												activationResult = 1;
												break;
											}

											// The flag is set under waitLock so that the waiting
											// thread sees it once wait returns.
											synchronized (waitLock) {
												activationDone = true;
												waitLock.notify();
											}
										}

										@Override
										public void finished() {
											synchronized (waitLock) {
												activationDone = true;
												waitLock.notify();
											}
										}
									});

					// イベントの完了を待機（タイムアウト付き）
					waitLock.wait(activationTimeoutMs);
					// wait ends on notify or after activationTimeoutMs, which is 10000 ms; the
					// flag, not the wake-up, decides whether the activation finished.
					if (!activationDone) {
						// タイムアウト: 有効化を取り消す
						App.getFelica().inactivateFelica();
						// After the activation is cancelled, the code 7 falls into the default
						// dialog in showActivationError.
						activationResult = 7;
					} else if (activationResult == 0) {
						// The count is raised only when activation finished in time. A timeout or
						// an error leaves it at 0, so the next call tries again.
						activationCount++;
					}
				} catch (FelicaException e) {
					// Type 42 maps to 2, which showActivationError returns on without a dialog;
					// any other type maps to 1.
					int type = e.getType();
					if (type != 42) {
						activationResult = 1;
					} else {
						activationResult = 2;
					}
				} catch (InterruptedException e) {
					activationResult = 1;
				}
			}
			// activationResult is shared static state, so it is read while lock is still held.
			return activationResult;
		}
	}

	/**
	 * activateFelica の結果をチェックし、エラー時にダイアログ表示してアプリを終了する。
	 *
	 * @param context
	 *            アプリケーションコンテキスト
	 */
	public static void showActivationError(Context context) {
		// Runs the activation itself, so on a result of 0 the caller now holds one activation
		// count that releaseFelica must release.
		int result = activateFelica(context);
		if (result == 0) {
			return;
		}
		// Codes 1 and 7 reach the default branch; code 2 returns quietly and the app keeps
		// running.
		switch (result) {
		case 2:
			// ダイアログを表示しない
			break;
		case 5:
			// Each error branch shows a type-16 dialog with a labelled message and then calls
			// App.exitApp.
			new MessageDialog(16,
					DefinitionStore.getLabeledItem("MSG_KMMZ3F")).execute();
			App.exitApp();
			break;
		case 6:
			new MessageDialog(16,
					DefinitionStore.getLabeledItem("MSG_KMMZ3H")).execute();
			App.exitApp();
			break;
		case 3:
			new MessageDialog(16,
					DefinitionStore.getLabeledItem("MSG_KMMZ3D")).execute();
			App.exitApp();
			break;
		case 8:
			new MessageDialog(16,
					DefinitionStore.getLabeledItem("MSG_KMMZ3I")).execute();
			App.exitApp();
			break;
		case 4:
			new MessageDialog(16,
					DefinitionStore.getLabeledItem("MSG_KMMZ2Y")).execute();
			App.exitApp();
			break;
		default:
			new MessageDialog(16,
					"予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)")
					.execute();
			App.exitApp();
			break;
		}
	}

	/**
	 * 対象byte列からDate型に変換する
	 *
	 * @param byteData
	 * @param startIndex
	 * @param bitLength
	 * @return Date型
	 */
	private static Date parseDate(byte[] byteData, int startIndex, int bitLength) {
		// The hex digits are read as decimal: bytes 07 05 15 give "070515", which is 15 May 2007.
		// The month is reduced by one because Calendar months start at 0, the time of day comes
		// from getInstance, and a hex digit from a to f makes parseInt throw
		// NumberFormatException.
		String str = toHexString(byteData, startIndex, bitLength);
		// An all-zero field gives null, which isCardReady treats as a missing date.
		if (str.equals("000000")) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		int year = Integer.parseInt(str.substring(0, 2)) + 2000;
		int month = Integer.parseInt(str.substring(2, 4)) - 1;
		int day = Integer.parseInt(str.substring(4, 6));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cal.getTime();
	}

	/**
	 * 16進数でStringを生成する
	 *
	 * @param byteData
	 * @param startIndex
	 * @param bitLength
	 * @return 変換後のString
	 */
	private static String toHexString(byte[] byteData, int startIndex,
			int bitLength) {
		StringBuffer sb = new StringBuffer();
		byte[] part = extractBytes(byteData, startIndex, bitLength);
		for (int i = 0; i < part.length; i++) {
			// Integer.toHexString gives lowercase digits without a leading zero, so single-digit
			// values are padded: 0x0A becomes "0a" and 0x3F stays "3f".
			sb.append(((Integer.toHexString(part[i] & 0xFF).length()) == 1) ? ("0" + Integer
					.toHexString(part[i] & 0xFF)) : (Integer
					.toHexString(part[i] & 0xFF)));
		}
		return sb.toString();
	}

	/**
	 * byte配列から対象範囲のbyte数を取得し、Stringを生成する
	 *
	 * @param byteData
	 * @param startIndex
	 * @param bitLength
	 * @return 生成後のString
	 */
	private static String toText(byte[] byteData, int startIndex, int bitLength) {

		byte[] part = extractBytes(byteData, startIndex, bitLength);

		// This constructor decodes the bytes with the platform's default charset.
		return new String(part);
	}

	/**
	 * byte配列から対象範囲の2進数文字列を生成する
	 *
	 * @param byteData
	 * @param startIndex
	 * @param bitLength
	 * @return 2進数文字列
	 */
	private static String toBinaryString(byte[] byteData, int startIndex,
			int bitLength) {

		Integer bInt = extractUnsignedBits(byteData, startIndex, bitLength);

		// Integer.toBinaryString drops leading zeros, for example a value of 1 gives "1", so the
		// result is widened with padLeftZeros to bitLength.
		return InputValidator.padLeftZeros(Integer.toBinaryString(bInt), bitLength);
	}

	/**
	 * 引数から対象のbyte配列を生成する
	 *
	 * @param byteData
	 * @param startIndex
	 * @param bitLength
	 * @return byte配列
	 */
	private static byte[] extractBytes(byte[] byteData, int startIndex,
			int bitLength) {

		int bit8 = Integer.valueOf("11111111", 2);

		// Returns null for widths that are not whole bytes; parseField asks for hex, text and date
		// only in multiples of 8 bits.
		if (bitLength % 8 != 0) {
			// bitLengthが8の倍数でない時は不正な値なのでnull
			return null;
		}

		int length = bitLength / 8;

		byte[] result = new byte[length];

		// With a nonzero startIndex, each output byte joins the low bits of byteData[i] with the
		// top bits of the next byte. For example, startIndex 3 with bytes AB CD gives 0x5E. This
		// reads one byte past length, which parseField provides when the field spills over.
		for (int i = 0; i < length; i++) {
			int next = 0;
			int now = byteData[i] & bit8;
			if (startIndex != 0) {
				next = byteData[i + 1] & bit8;
				now = ((now << startIndex) | (next >>> (8 - startIndex))) & bit8;
			}
			result[i] = new Integer(now).byteValue();
		}
		return result;
	}

	/**
	 * startIndex(0-startIndex)からbitLengthの範囲のbyte列をIntegerで返す マイナスの数も取得可能
	 *
	 * @param byteData
	 *            byte列
	 * @param startIndex
	 *            開始位置
	 * @param bitLength
	 *            取得範囲
	 * @return byte列の対象範囲のInteger
	 */
	private static Integer extractSignedBits(byte[] byteData, int startIndex,
			int bitLength) {
		final int bit = bitLength;
		int byteInt = 0;
		int maskInt = 0;
		int signedInt = 0;
		int bit8 = Integer.valueOf("11111111", 2);

		// byteDataからint値を生成
		for (int i = 0; i < byteData.length; i++) {
			if (i != 0) {
				byteInt = byteInt << 8;
			}
			byteInt += byteData[i] & bit8;
		}

		// byte配列全体をbitで表した際の指定bitのみを1にしたものを生成
		for (int i = 0; i < byteData.length * 8; i++) {
			if (i != 0) {
				maskInt = maskInt << 1;
				signedInt = signedInt << 1;
			}
			// 指定bit取得用
			if (i >= startIndex && i < (startIndex + bitLength)) {
				maskInt += 1;
			}
			// マイナス取得用
			if (i == startIndex) {
				signedInt += 1;
			}
		}

		// byteDataから指定bitを取り出す
		byteInt = byteInt & maskInt;
		// Sign extension: for bytes FF FF FE with startIndex 0 and width 24, the sign bit 0x800000
		// is set, the bits outside the mask become ones, and the result is 0xFFFFFFFE, which is
		// -2.
		if ((signedInt & byteInt) != 0) {
			// 指定bitの最上位bit(符号用)が1の時(マイナスの値)
			maskInt = ~maskInt; // 反転
			maskInt = maskInt | byteInt;
			byteInt = maskInt;
		}
		// マイナスの値を考慮して返す
		return new Integer(byteInt >> (byteData.length * 8 - startIndex - bit));
	}

	/**
	 * startIndex(0-startIndex)からbitLengthの範囲のbyte列をIntegerで返す マイナスの数は取得不可
	 *
	 * @param byteData
	 *            byte列
	 * @param startIndex
	 *            開始位置
	 * @param bitLength
	 *            取得範囲
	 * @return byte列の対象範囲のInteger
	 */
	private static Integer extractUnsignedBits(byte[] byteData, int startIndex,
			int bitLength) {
		final int bit = bitLength;
		int byteInt = 0;
		int maskInt = 0;
		int bit8 = Integer.valueOf("11111111", 2);

		// byteDataからint値を生成
		for (int i = 0; i < byteData.length; i++) {
			if (i != 0) {
				byteInt = byteInt << 8;
			}
			// Same packing as extractSignedBits; the unsigned shift at the end keeps a field that
			// reaches bit 31 from turning negative, as in the 32-bit purse read.
			byteInt += byteData[i] & bit8;
		}

		// byte配列全体をbitで表した際の指定bitのみを1にしたものを生成
		for (int i = 0; i < byteData.length * 8; i++) {
			if (i != 0) {
				maskInt = maskInt << 1;
			}
			// 指定bit取得用
			if (i >= startIndex && i < (startIndex + bitLength)) {
				maskInt += 1;
			}

		}

		// byteDataから指定bitを取り出す
		byteInt = byteInt & maskInt;
		// 符号を考慮しない
		return new Integer(byteInt
				>>> (byteData.length * 8 - startIndex - bit));
	}

	/**
	 * カードのオープン可否確認
	 *
	 * @return 結果コード（0:正常、1:エラー、2:FelicaException 種別31、3:FelicaException 種別55）
	 */
	public static int checkOpenStatus() {
		if (testMode) {
			return 0;
		}
		// Only a FelicaException of type 8 is retried; types 55, 31 and others end the loop at
		// once, and five failures of type 8 give 1. No lock is taken and nothing is selected.
		for (int i = 0; i < maxRetries; i++) {
			try {
				App.getFelica().open();
				App.getFelica().close();
				return 0;
			} catch (FelicaException e) {
				switch (e.getType()) {
				case 55:
					return 3;
				case 31:
					return 2;
				case 8:
					continue;
				default:
					return 1;
				}
			}
		}
		return 1;
	}

	/**
	 * カード状態確認 鍵バージョンを取得できたら0(正常)を返す
	 *
	 * @return 状態コード(0:正常, 8001:アクセスエラー, 8002:カード未検知)
	 */
	public static int checkCardStatus() {

		if (testMode) {
			// In test mode, a start code beginning with "1" simulates a missing card.
			return "1".equals(App.startCode.substring(0, 1)) ? 8002 : 0;
		}

		Felica fe = App.getFelica();

		for (int i = 0; i < maxRetries; i++) {
			try {
				fe.open();
				fe.select(65024);
				fe.getKeyVersion(26561);
				fe.close();
				return 0;
			} catch (FelicaException e) {
				if (e.getType() == 11) {
					// カード未検知時カードID初期化
					cardId = "0000000000000000";
					return 8002;
				}
				// Any other exception type is retried, and the loop falls through to 8001 once
				// maxRetries attempts have failed.
				continue;
			} finally {
				try {
					fe.close();
				} catch (FelicaException e) {
					// no action
				}
			}
		}

		// 最大試行回数を超えた
		return 8001;
	}

	/**
	 * カードの照合用IDを初期化する。カードIDを null にすると、次回のカード確認で必ず同一カード扱いになる。
	 */
	public static void clearCardId() {
		cardId = null;
	}

	/**
	 * 対象カードが一致しているかを確認する
	 *
	 * @return 判定結果(true:カードが一致 false:カードが一致しない)
	 */
	public static boolean isSameCard(Object currentScreen) {
		// A null id, as set by clearCardId, means there is nothing to compare against, so the
		// check passes without reading the card.
		String lastCardId = cardId;
		if (lastCardId == null) {
			return true;
		}

		String preLast = issueCodeW;
		int preCnt = issueCount;
		// This call overwrites cardId, issueCodeW and issueCount, so their previous values are
		// saved first.
		if (queryStatusDefault() == 8001) {
			// アクセスエラー時はアプリを終了
			App.exitApp();
		}
		// After a missing card the refresh sets cardId to sixteen zeros, so a previous real id no
		// longer matches.
		if (!cardId.equals(lastCardId)) {
			return false;
		}
		// DisplayScreen の場合は issueCodeW と発行回数も比較する
		if (currentScreen instanceof DisplayScreen) {
			if (!"0000000000000000".equals(cardId)) {
				// The first character is the top bit of the 8-bit field, and it must be unchanged.
				if (!issueCodeW.substring(0, 1).equals(
						preLast.substring(0, 1))) {
					return false;
				}
				// When the previous code started with "1", the whole code and issueCount must
				// match: "10000000" with count 3 against "10000000" with count 4 gives false.
				if (preLast.startsWith("1")
						&& (!issueCodeW.equals(preLast) || (issueCount != preCnt))) {
					return false;
				}

			}
		}
		return true;
	}

	/**
	 * 空のブロックデータを生成する
	 */
	private static byte[][] createEmptyBlocks() {

		// Gives one zero-filled array per blockLayout row at 16 bytes per block, for example 112
		// bytes for the 7-block first row and 640 bytes in total.
		byte[][] allBlock = new byte[blockLayout.length][];
		for (int i = 0; i < blockLayout.length; i++) {
			allBlock[i] = new byte[blockLayout[i][lengthIndex] * 16];
		}
		return allBlock;
	}

	/**
	 * カードのブロックデータを読み取る
	 *
	 * @return byte配列（blockLayout分の構成）
	 *         カードが未検知の場合は空のブロックデータを返す
	 */
	public static byte[][] readBlocks() {

		if (testMode) {
			return createEmptyBlocks();
		}

		// A result of 8001 gives null, while 8002 gives zero-filled blocks shaped like a real
		// read.
		int statusCode = checkCardStatus();
		if (statusCode == 8001) {
			return null;
		}
		if (statusCode == 8002) {
			return createEmptyBlocks();
		}

		// readAllBlocks can still return null if every attempt fails.
		return readAllBlocks();
	}

	/**
	 * カードのブロックデータを読み取る
	 *
	 * @return byte配列（blockLayout分の構成） 読み込みエラーの場合はnullを返す
	 */
	private static byte[][] readAllBlocks() {

		byte[][] allBlock = null;
		Felica fe = App.getFelica();

		for (int i = 0; i < maxRetries; i++) {
			try {
				fe.open();
				fe.select(65024);
				// A fresh array is built on each attempt, so a failure in any row restarts the
				// read from row 0.
				allBlock = new byte[blockLayout.length][];
				for (int j = 0; j < blockLayout.length; j++) {
					// Each row reads blocks 0 up to its count minus 1 from its service code.
					allBlock[j] = readBlockRange(fe, blockLayout[j][serviceCodeIndex],
							0, blockLayout[j][lengthIndex]);
				}
				fe.close();
				return allBlock;
			} catch (FelicaException e) {
				continue;
			} finally {
				try {
					fe.close();
				} catch (FelicaException e) {
					// no action
				}
			}
		}

		// Reached only after all maxRetries attempts have thrown.
		return null;

	}

	/**
	 * ブロックデータを取得する
	 *
	 * @param serviceCode
	 *            サービスコード
	 * @param blockStart
	 *            開始ブロック番号
	 * @param count
	 *            サービスコードに対するブロックの個数
	 * @return バイト形式のブロックデータ
	 * @throws FelicaException
	 */
	private static byte[] readBlockRange(Felica fe, int serviceCode,
			int blockStart, int count) throws FelicaException {
		BlockList blist = new BlockList();
		for (int k = 0; k < count; k++) {
			blist.add(new Block(serviceCode, blockStart + k));
		}
		return readBlockList(fe, blist);
	}

	/**
	 * ブロックリストからデータを読み込み、バイト配列に変換する
	 *
	 * @param fe
	 *            FeliCaオブジェクト
	 * @param blist
	 *            ブロックリスト
	 * @return バイト形式のデータ
	 * @throws FelicaException
	 */
	private static byte[] readBlockList(Felica fe, BlockList blist)
			throws FelicaException {
		int blockCount = blist.size();
		byte[] result = null;
		// The read returns one Data per entry in list order, and the result concatenates them in
		// that order. parseField assumes each entry takes 16 bytes starting at its position times
		// 16.
		Data[] dat = fe.read(blist);
		for (int i = 0; i < blockCount; i++) {
			// Type 2 is cyclic, 1 is random and 3 is purse; any other type returns null for the
			// whole list and discards the blocks already joined.
			if (dat[i].getType() == 2) {
				CyclicData cycData = (CyclicData) dat[i];
				result = InputValidator.concatBytes(result, cycData.getBytes());
			} else if (dat[i].getType() == 1) {
				RandomData ranData = (RandomData) dat[i];
				result = InputValidator.concatBytes(result, ranData.getBytes());
			} else if (dat[i].getType() == 3) {
				PurseData pData = (PurseData) dat[i];
				// The purse block is rebuilt as 16 bytes: the purse value little-endian in bytes 0
				// to 3, the cash back little-endian in 4 to 7, the user data in 8 to 13, and the
				// execution id big-endian in 14 and 15. For example, a purse of 1600 is stored as
				// 40 06 00 00.
				byte[] bData = new byte[16];
				// purse data
				int pdata = (int) pData.getPurseData();
				bData[3] = (byte) ((pdata >>> 24) & 0xFF);
				bData[2] = (byte) ((pdata >>> 16) & 0xFF);
				bData[1] = (byte) ((pdata >>> 8) & 0xFF);
				bData[0] = (byte) (pdata & 0xFF);
				// cash back data
				pdata = (int) pData.getCashBackData();
				bData[7] = (byte) ((pdata >>> 24) & 0xFF);
				bData[6] = (byte) ((pdata >>> 16) & 0xFF);
				bData[5] = (byte) ((pdata >>> 8) & 0xFF);
				bData[4] = (byte) (pdata & 0xFF);
				// user data
				System.arraycopy(pData.getUserData(), 0, bData, 8, 6);
				// execution id
				bData[14] = (byte) ((pData.getExecID() >>> 8));
				bData[15] = (byte) ((pData.getExecID() & 0xFF));
				result = InputValidator.concatBytes(result, bData);
			} else {
				// no action
				return null;
			}
		}
		return result;
	}

	/**
	 * ブロックデータ(バイト型)から値を取得する
	 *
	 * @param blockData
	 * @param dataType
	 * @param blockNum
	 * @param startIndex
	 * @param bitNum
	 * @return Date型、int型、String型のいずれか
	 */
	private static Object parseField(byte[] blockData, int dataType, int service,
			int blockNum, int startIndex, int bitIndex, int bitNum) {

		// blockNum is the position in the list passed to readBlockList, not the card's block
		// number.
		int blockStart = blockNum * 16;
		byte[] data = null;
		int length;

		// Worked examples: a width of 2 at bit 7 needs 1 byte plus 1 for the spill into the next
		// byte, so 2; a width of 18 at bit 3 needs 3 plus 1, so 4; a width of 2 at bit 6 ends
		// exactly on a byte boundary, so 1.
		if (bitNum % 8 == 0) {
			length = bitNum / 8;
		} else {
			length = bitNum / 8 + 1;
		}

		if ((bitIndex + bitNum) / 8 != 0 && (bitIndex + bitNum) % 8 != 0) {
			length++;
		}

		data = new byte[length];
		// Throws ArrayIndexOutOfBoundsException if the field runs past the end of blockData.
		System.arraycopy(blockData, blockStart + startIndex, data, 0, length);

		int index = bitIndex % 8;
		if (dataType == 0) {
			// 日付
			return parseDate(data, index, bitNum);
		} else if (dataType == 1) {
			// テキスト
			return toText(data, index, bitNum);
		} else if (dataType == 2) {
			// 16進数
			return toHexString(data, index, bitNum);
		} else if (dataType == 3) {
			// 2進数
			return toBinaryString(data, index, bitNum);
		} else if (dataType == 4) {
			// 数値
			return extractUnsignedBits(data, index, bitNum);
		} else if (dataType == 6) {
			// 符号付き数値
			return extractSignedBits(data, index, bitNum);
		}

		// Data types other than 0, 1, 2, 3, 4 and 6, including 5, give null.
		return null;
	}

	/**
	 * activateFelica の保持を1つ解除し、保持がなくなったら FeliCa を無効化する。
	 */
	public static void releaseFelica() {
		synchronized (lock) {
			// With a count of 2, a release only lowers it to 1; with a count of 1, it lowers it to
			// 0 and the chip is disabled.
			if (activationCount > 0) {
				activationCount--;
			}
			// This also runs when the count was already 0, so an extra release calls
			// inactivateFelica again.
			if (activationCount == 0) {
				try {
					App.getFelica().inactivateFelica();
				} catch (FelicaException e) {
					// no action
				}
			}
		}
	}

	/**
	 * activateFelica が保持中かどうかを返す。
	 */
	public static boolean isActivationHeld() {
		// True after a successful activateFelica that releaseFelica has not yet balanced; test
		// mode never raises the count.
		return activationCount > 0;
	}

	/**
	 * カードの存在確認とカード情報の取得を実行する。
	 *
	 * @param showError
	 *            アクセスエラー時にメッセージ表示するかどうか
	 * @return 結果コード (0:正常, 8001:アクセスエラー, 8002:カード未検知)
	 */
	private static int checkCardPresence(boolean showError) {

		if (testMode) {
			return loadTestData();
		}

		Felica fe = App.getFelica();
		// A missing card, type 11, ends the loop at once, while other exceptions are retried up to
		// maxRetries times.
		for (int i = 0; i < maxRetries; i++) {
			try {
				fe.open();
				fe.select(65024);
				readCardData(fe);
				fe.close();
				return 0;
			} catch (FelicaException e) {
				if (e.getType() == 11) {
					cardId = "0000000000000000";
					return 8002;
				}
				continue;
			} finally {
				try {
					fe.close();
				} catch (FelicaException e) {
					// no action
				}
			}
		}

		// The dialog is shown only after every attempt has failed, and when this is reached
		// through queryStatus, lock is still held.
		if (showError) {
			new MessageDialog(1,
					DefinitionStore.getLabeledItem("MSG_KMMZ32")).execute();
		}
		return 8001;

	}

	/**
	 * カードから各種データを取得
	 *
	 * @param fe
	 *            Felicaオブジェクト
	 * @throws FelicaException
	 */
	private static void readCardData(Felica fe) throws FelicaException {

		byte[] block;

		// IDm, IC Code
		idmHex = InputValidator.toHexString(fe.getIDm());
		idmBytes = fe.getIDm();
		String icCode = InputValidator.toHexString(fe.getICCode());
		for (int i = 0; i < 4 - icCode.length(); i++) {
			icCode = "0" + icCode;
		}
		icCodeHex = icCode;
		// IC Codeの2バイトを入れ替える
		byte[] icCodeBuf = { fe.getICCode()[1], fe.getICCode()[0] };
		icCodeReversed = InputValidator.toHexString(icCodeBuf);

		containerIssueHex = InputValidator.toHexString(fe
				.getContainerIssueInformation());
		containerIssueBytes = fe.getContainerIssueInformation();

		// Positions 0 to 11 are: 0 and 1 are 26571 blocks 0 and 1; 2 to 4 are 26575 blocks 0 to 2;
		// 5 to 9 are 26635 blocks 1, 3, 5, 6 and 7; 10 is 26699 block 0; and 11 is 26647 block 0.
		BlockList blist = new BlockList();
		blist.add(new Block(26571, 0));
		blist.add(new Block(26571, 1));
		blist.add(new Block(26575, 0));
		blist.add(new Block(26575, 1));
		blist.add(new Block(26575, 2));
		blist.add(new Block(26635, 1));
		blist.add(new Block(26635, 3));
		blist.add(new Block(26635, 5));
		blist.add(new Block(26635, 6));
		blist.add(new Block(26635, 7));
		blist.add(new Block(26699, 0));
		blist.add(new Block(26647, 0));
		block = readBlockList(fe, blist);

		cardStatusJ = (String) parseField(block, 3, 26571, 0, 13, 7, 2);
		issueDate = (Date) parseField(block, 0, 26571, 1, 3, 0, 24);
		issueCodeW = (String) parseField(block, 3, 26571, 1, 12, 0, 8);
		issueCodeA0 = (String) parseField(block, 3, 26571, 1, 13, 0, 8);
		statusG = (String) parseField(block, 3, 26571, 1, 14, 0, 2);
		// Byte 15 of position 1 holds statusK in bits 0 and 1, cardSubcodeO in bits 2 and 3, and
		// statusH in bits 6 and 7; byte 14 holds statusG in bits 0 and 1 and statusL in bits 4 and
		// 5.
		statusL = (String) parseField(block, 3, 26571, 1, 14, 4, 2);
		statusK = (String) parseField(block, 3, 26571, 1, 15, 0, 2);
		cardSubcodeO = (String) parseField(block, 3, 26571, 1, 15, 2, 2);
		statusH = (String) parseField(block, 3, 26571, 1, 15, 6, 2);
		cardId = (String) parseField(block, 2, 26575, 2, 12, 0, 64);
		statusM = (String) parseField(block, 3, 26575, 4, 8, 0, 2);

		// Each history record packs kind (6 bits), year (7), month (4), day (5), hour (5) and
		// minute (6) back to back, starting at bit 0 of byte 1, for 33 bits in all.
		historyKind1 = (Integer) parseField(block, 4, 26635, 5, 1, 0, 6);
		historyYear1 = (Integer) parseField(block, 4, 26635, 5, 1, 6, 7);
		// Month trace: bytes 2 and 3 are copied and shifted right by 16-5-4, which is 7, so byte 2
		// = 0x06 with byte 3 starting with a 0 bit gives 1100, which is 12.
		historyMonth1 = (Integer) parseField(block, 4, 26635, 5, 2, 5, 4);
		historyDay1 = (Integer) parseField(block, 4, 26635, 5, 3, 1, 5);
		historyHour1 = (Integer) parseField(block, 4, 26635, 5, 3, 6, 5);
		historyMinute1 = (Integer) parseField(block, 4, 26635, 5, 4, 3, 6);
		// An 18-bit field at bit 3 copies 4 bytes and shifts right by 32-3-18, which is 11.
		historyUseAmount1 = (Integer) parseField(block, 4, 26635, 5, 7, 3, 18);
		historyChargeAmount1 = (Integer) parseField(block, 4, 26635, 5, 9, 5, 17);
		historySeqBits1 = (String) parseField(block, 3, 26635, 5, 11, 6, 4);
		historyKind2 = (Integer) parseField(block, 4, 26635, 6, 1, 0, 6);
		historyYear2 = (Integer) parseField(block, 4, 26635, 6, 1, 6, 7);
		historyMonth2 = (Integer) parseField(block, 4, 26635, 6, 2, 5, 4);
		historyDay2 = (Integer) parseField(block, 4, 26635, 6, 3, 1, 5);
		historyHour2 = (Integer) parseField(block, 4, 26635, 6, 3, 6, 5);
		historyMinute2 = (Integer) parseField(block, 4, 26635, 6, 4, 3, 6);
		historyUseAmount2 = (Integer) parseField(block, 4, 26635, 6, 7, 3, 18);
		historyChargeAmount2 = (Integer) parseField(block, 4, 26635, 6, 9, 5, 17);
		historySeqBits2 = (String) parseField(block, 3, 26635, 6, 11, 6, 4);
		historyKind3 = (Integer) parseField(block, 4, 26635, 7, 1, 0, 6);
		historyYear3 = (Integer) parseField(block, 4, 26635, 7, 1, 6, 7);
		historyMonth3 = (Integer) parseField(block, 4, 26635, 7, 2, 5, 4);
		historyDay3 = (Integer) parseField(block, 4, 26635, 7, 3, 1, 5);
		historyHour3 = (Integer) parseField(block, 4, 26635, 7, 3, 6, 5);
		historyMinute3 = (Integer) parseField(block, 4, 26635, 7, 4, 3, 6);
		historyUseAmount3 = (Integer) parseField(block, 4, 26635, 7, 7, 3, 18);
		historyChargeAmount3 = (Integer) parseField(block, 4, 26635, 7, 9, 5, 17);
		historySeqBits3 = (String) parseField(block, 3, 26635, 7, 11, 6, 4);
		// Position 8 is block 6 of service 26635.
		historyNextSlotBits = (String) parseField(block, 3, 26635, 8, 3, 0, 2);
		issueCodeB0 = (String) parseField(block, 3, 26635, 9, 0, 0, 8);
		issueFlagF = (String) parseField(block, 3, 26635, 9, 4, 0, 2);
		limitP = (Integer) parseField(block, 4, 26635, 9, 6, 3, 17);
		limitQ = (Integer) parseField(block, 4, 26635, 9, 4, 2, 17);
		limitR = (Integer) parseField(block, 6, 26699, 10, 0, 0, 24);
		limitS = (Integer) parseField(block, 6, 26699, 10, 3, 0, 24);
		issueCodeC0 = (String) parseField(block, 3, 26699, 10, 10, 0, 8);
		expiryDate = (Date) parseField(block, 0, 26699, 10, 11, 0, 24);
		// バイト順を反転する
		int rawBalance = (Integer) parseField(block, 4, 26647, 11, 0, 0, 32);
		// This reverses the four bytes of rawBalance. For example, 0x11223344 becomes 0x44332211.
		balance = ((rawBalance >>> 24) & 0xFF)
				| ((((((rawBalance & 0xFF) << 8) | ((rawBalance >>> 8) & 0xFF)) << 8)
						| ((rawBalance >>> 16) & 0xFF)) << 8);

		// Bytes 14 and 15 of position 11 are the execution id that readBlockList put there
		// big-endian, so an id of 0x0102 gives 258.
		issueCount = (Integer) parseField(block, 4, 26647, 11, 14, 0, 16);

	}

}
