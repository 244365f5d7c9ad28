/*
 * Reads a stored-value card either through Android reader mode (NfcF) or through the Felica
 * library, decodes twelve 16-byte blocks into public static fields, and turns those fields into a
 * display table. initializeReader is the entry point: it uses the NFC path when a default
 * NfcAdapter exists and the Felica path otherwise, and both paths end in parseCardData, which
 * slices one twelve-block layout by block index, byte offset and bit offset. isCardNormal,
 * hasValidMembership and buildHistoryTable only read the static fields, so they reflect the latest
 * parse or the debug sample values. nfcTag and readerModeEnabled are shared by the reader-mode
 * callback, readNfcCard and stopReaderMode, and readerLock guards the hand-off of the tag.
 */
package app.core;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.Data;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.PurseData;
import com.felicanetworks.mfc.RandomData;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import waon.app.App;

/**
 * Every member is static, so the class is used through its name. parseCardData assigns every
 * public field, so each successful read replaces all values from the previous card.
 */
public abstract class WaonCardReader {

    // 3件目の取引記録（種別、利用年、月、日、時、分）
    public static int recordTypeC;
    public static int recordYearC;
    public static int recordMonthC;
    public static int recordDayC;
    public static int recordHourC;
    public static int recordMinuteC;

    /**
     * Two-character binary string. buildHistoryTable parses it in base 2 as the record count, so
     * its value is 0 to 3.
     */
    public static String recordCountBits;  // 取引件数（2進数文字列）
    public static String cardTypeCode;     // 種別コード
    /**
     * Four-bit string stored right after a record's two point values. buildHistoryTable appends
     * its decimal value to the two-digit record kind to form the lookup code. pointBitsB and
     * pointBitsC have the same layout for the older records.
     */
    public static String pointBitsA;

    /**
     * Unsigned 18-bit and 17-bit amounts of the latest record. buildHistoryTable picks one of them
     * by the index 0 or 1 that it reads from the definition for the record's code.
     */
    public static int point1Value;
    public static int point2Value;

    public static String pointBitsB;

    public static int pointB1Value;
    public static int pointB2Value;

    public static String pointBitsC;

    public static int pointC1Value;
    public static int pointC2Value;

    /**
     * Eight-character binary string. isCardNormal rejects the card when its first character is
     * "1". statusB, statusC and statusD follow the same rule.
     */
    public static String statusA;          // カードの状態A

    public static Date expiryDate;         // 有効期限

    public static String statusB;          // カードの状態B
    public static String statusC;          // カードの状態C
    public static String statusD;          // カードの状態D

    /**
     * Set in initializeReader and read by waitForCard. The card-wait timeout therefore counts from
     * the start of the whole read, not from each retry.
     */
    private static long startTime;         // 開始時刻
    /**
     * Written by the reader-mode callback and read by readNfcCard, both while holding readerLock.
     * startTagReader clears it before enabling reader mode, so only a tag seen after that point is
     * used.
     */
    private static NfcF nfcTag;            // NFCタグ
    /**
     * True once startTagReader has enabled reader mode. stopReaderMode disables reader mode only
     * while this flag is set.
     */
    private static boolean readerModeEnabled;

    public static String cardFlagBits;
    public static String cardKind;
    public static String issuerCode;

    public static Date cardIssueDate;      // カード発行日

    public static String cardStatusCode;
    public static String cardSubtype;
    public static String cardBranchCode;
    public static String cardIdNumber;

    /**
     * Built in parseCardData by reversing the byte order of the first four bytes of block index
     * 11.
     */
    public static int balance;             // 電子マネー残高

    public static String cardRegion;

    /**
     * Both values are unsigned 17-bit fields cut from block index 9. Counting from the block's
     * most significant bit, lastChargeFlag occupies bits 34–50 and lastCharge occupies bits 51–67.
     */
    public static int lastCharge;
    public static int lastChargeFlag;
    /**
     * Signed 24-bit values from block index 10. buildHistoryTable passes them, together with the
     * issue and expiry dates, to InputValidator.computePeriodRange.
     */
    public static int pointBalanceA;
    public static int pointBalanceB;

    // 最新の取引記録（種別、利用年、月、日、時、分）
    public static int lastRecordKind;
    public static int lastRecordYear;
    public static int lastRecordMonth;
    public static int lastRecordDay;
    public static int lastRecordHour;
    public static int lastRecordMinute;

    // 直前の取引記録（種別、利用年、月、日、時、分）
    public static int recordTypeB;
    public static int recordYearB;
    public static int recordMonthB;
    public static int recordDayB;
    public static int recordHourB;
    public static int recordMinuteB;

    /**
     * Monitor that the waiting caller and the reader callback use both for the nfcTag hand-off and
     * for wait/notify.
     */
    private static final Object readerLock = new Object();
    
    /**
     * Returns 0 on success. Otherwise it returns 5 when an adapter exists but is switched off, or
     * the code from the path taken: 1 for errors, 2 for a timeout or no tag, 3 for a key-version
     * stop, and 4 for an NFC I/O failure.
     */
    public static int initializeReader() {
        
        // The debug branch fills fixed sample values and returns 0 without touching NFC or
        // startTime. Fields it does not set, such as the record years, hours and minutes, keep
        // their earlier values (0 if never read).
        if (App.DEBUG) {
            
            cardFlagBits = "01";
            cardKind = "01";
            issuerCode = "01";
            cardTypeCode = "01";
            cardIssueDate = new Date(1179232000);
            cardStatusCode = "01";
            cardSubtype = "01";
            cardBranchCode = "01";
            cardIdNumber = "3456789012345678";
            balance = 1600;
            cardRegion = "01";  
            lastCharge = 0;
            lastChargeFlag = 3000;
            pointBalanceA = 2000;
            pointBalanceB = 3000;
            lastRecordKind = 15;
            pointBitsA = "0000";
            point1Value = 0;
            point2Value = 300;
            lastRecordMonth = 12;
            lastRecordDay = 22;
            
            recordTypeB = 1;
            pointBitsB = "0000";
            pointB1Value = 500;
            pointB2Value = 0;
            recordMonthB = 10;
            recordDayB = 20;
            
            recordTypeC = 12;
            pointBitsC = "0010";
            pointC1Value = 0;
            pointC2Value = 2000;
            recordMonthC = 12;
            recordDayC = 20;
            
            recordCountBits = "01";
            statusA = "00000000";
            statusC = "00000000";
            statusB = "00000000";
            statusD = "00000000";
            
            expiryDate = new Date(Long.parseLong("1183860660796"));

            
            return 0;
        }

        // This must run before readFelicaCard, because waitForCard compares the current time
        // against startTime on every pass of the retry loop.
        startTime = System.currentTimeMillis();

        // NFCアダプタの状態を確認
        int status = nfcAdapterStatus();
        // status is nonzero only when an adapter exists and is off. With no adapter it is 0, and
        // the code falls through to the Felica path below.
        if (status != 0) {
            return status;
        }

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(App.getContext());
        if (nfcAdapter != null) {
            return readNfcCard();
        }

        return readFelicaCard();
    }

    /**
     * FeliCaモードでカードを読み取る
     * 
     * @return 読み取り結果
     */
    private static int readFelicaCard() {
        // The loop waits for a card, checks the key version, then reads. A key-version result of 3
        // or a read result of 4 restarts from waitForCard, which returns 2 once the time since
        // startTime exceeds the configured timeout.
        Felica felicaReader = null;

        try {
            FelicaCardManager.showActivationError(App.getContext());

            felicaReader = App.getFelica();
            felicaReader.open();

            // カードがかざされるまで待つ

            while (true) {
                int waitResult = waitForCard(felicaReader);

                if (waitResult != 0) {
                    return waitResult;
                }
                int keyResult = checkKeyVersion(felicaReader);
                if (keyResult == 3) {
                    continue;
                }
                if (keyResult != 0) {
                    return keyResult;
                }
                int readResult = readAndParse(felicaReader);
                if (readResult != 4) {
                    return readResult;
                }
            }
            
        } catch (Exception e) {
            // Any exception maps to 1, including InterruptedException from the 500 ms sleep in
            // waitForCard.
            return 1;
        } finally {

            // Close errors are ignored, and releaseFelica runs on every exit path, whether
            // success, error code or exception.
            if (felicaReader != null) {
                try {
                    felicaReader.close();
                } catch (FelicaException fe) {}
            }
            
            FelicaCardManager.releaseFelica();
        }
    }

    

    /**
     * NFCタグリーダーモードを開始してタグを待機
     *
     * @param waitForTag タグを待機するかどうか
     */
    private static void startTagReader(boolean waitForTag) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(App.getContext());
        // The setting is in seconds; for example, 20 becomes a wait of up to 20000 ms. It is
        // parsed before the adapter check, so the setting is needed even when the method returns
        // early.
        int waitTimeoutMs = Integer.parseInt(
                DefinitionStore.getAppItemString("WAON_CARD_WAIT_TIMEOUT")) * 1000;

        // With no adapter or a disabled one, reader mode is not enabled and neither nfcTag nor
        // readerModeEnabled changes.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            return;
        }
        synchronized (readerLock) {
            // Cleared first so that a tag from an earlier session cannot end this wait.
            nfcTag = null;
            
            // The cast requires App.getContext() to be an Activity. The flags limit discovery to
            // NFC-F tags and turn off the platform sound on discovery.
            nfcAdapter.enableReaderMode((Activity) App.getContext(), new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    // Stores the tag under readerLock. In waiting mode it also wakes the blocked
                    // caller; otherwise the tag is only kept for a later read.
                    synchronized (readerLock) {
                        nfcTag = NfcF.get(tag);
                        if (waitForTag) {
                            readerLock.notify();
                        }
                    }
                }

            }, NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
            readerModeEnabled = true;
            
            // 待機
            if (waitForTag) {
                try {
                    // wait releases readerLock so the callback can enter, set nfcTag and notify.
                    // wait returns on notify or after waitTimeoutMs, with nfcTag still null if no
                    // tag arrived.
                    readerLock.wait(waitTimeoutMs);
                } catch (InterruptedException e) {
                    // Clearing the tag makes readNfcCard return 2, the same as a timeout.
                    nfcTag = null;
                }
            }
        }
    }

    /**
     * WAONカードの各ブロックのデータを取得
     * 
     * @throws FelicaException
     */
    private static byte[] readCardBlocks(Felica felicaReader) throws FelicaException {
        // The order of these adds fixes each block's index in the concatenated result that
        // parseCardData reads. 0x67CB blocks 0–1 become indexes 0–1, 0x67CF blocks 0–2 become 2–4,
        // 0x680B blocks 1, 3, 5, 6 and 7 become 5–9, 0x684B block 0 becomes 10, and 0x6817 block 0
        // becomes 11.
        BlockList list = new BlockList();
        Data[] dataResults;
        list.add(new Block(0x67CB, 0));
        list.add(new Block(0x67CB, 1));
        
        list.add(new Block(0x67CF, 0));
        list.add(new Block(0x67CF, 1));
        list.add(new Block(0x67CF, 2));

        list.add(new Block(0x680B, 1));
        list.add(new Block(0x680B, 3));
        list.add(new Block(0x680B, 5));
        list.add(new Block(0x680B, 6));
        list.add(new Block(0x680B, 7));
        
        list.add(new Block(0x684B, 0));
        
        list.add(new Block(0x6817, 0));

        // ブロックデータ取得
        int count = list.size();
        // All twelve blocks are requested in one call. The results array follows the list order.
        dataResults = felicaReader.read(list);

        // 取得結果をバイト配列に連結
        byte results[] = null;
        // Each result is appended in list order. Random and cyclic blocks are appended as
        // returned, while purse data is repacked below.
        for (int i = 0; i < count; i++) {
            
            if (dataResults[i].getType() == 2) {
                results = InputValidator.concatBytes(results, ((CyclicData) dataResults[i]).getBytes());
            } else if (dataResults[i].getType() == 1) {
                results = InputValidator.concatBytes(results, ((RandomData) dataResults[i]).getBytes());
            } else if (dataResults[i].getType() == 3) {
                // Packs the purse fields into one 16-byte block. Bytes 0–3 hold the purse data and
                // bytes 4–7 the cash-back data, each lowest byte first. Bytes 8–13 hold six
                // user-data bytes, and bytes 14–15 hold the exec ID, high byte first.
                // parseCardData later reverses bytes 0–3 to get the balance.
                PurseData purseData = (PurseData) dataResults[i];
                byte bytes[] = new byte[16];
                int purseData_0 = (int) purseData.getPurseData();
                bytes[3] = (byte) ((purseData_0 >>> 24) & 0xFF);
                bytes[2] = (byte) ((purseData_0 >>> 16) & 0xFF);
                bytes[1] = (byte) ((purseData_0 >>> 8) & 0xFF);
                bytes[0] = (byte) (purseData_0 & 0xFF);
                int purseData_1 = (int) purseData.getCashBackData();
                bytes[7] = (byte) ((purseData_1 >>> 24) & 0xFF);
                bytes[6] = (byte) ((purseData_1 >>> 16) & 0xFF);
                bytes[5] = (byte) ((purseData_1 >>> 8) & 0xFF);
                bytes[4] = (byte) (purseData_1 & 0xFF);
                System.arraycopy(purseData.getUserData(), 0, bytes, 8, 6);
                bytes[14] = (byte) (purseData.getExecID() >>> 8);
                bytes[15] = (byte) (purseData.getExecID() & 0xFF);
                results = InputValidator.concatBytes(results, bytes);
            } else {
                // A result of any other type discards everything read so far, and the method
                // returns null.
                return null;
            }
        }
        
        return results;
    }

    /**
     * カードデータを解析
     */
    private static void parseCardData(byte[] data) {
        // 0x67CB ブロック0 のカードコードを取得
        cardStatusCode = (String) readField(data, 3, 
                0x67CB, 0, 0xD, 7, 2);
        // 0x67CB ブロック1 のカード発行日の取得
        cardIssueDate = (Date) readField(data, 0, 
                0x67CB, 1, 3, 0, 24);
        // 0x67CB ブロック1 の状態フラグA情報を取得
        statusA = (String) readField(data, 3, 
                0x67CB, 1, 0xC, 0, 8);
        // 0x67CB ブロック1 の状態フラグB情報を取得
        statusB = (String) readField(data, 3, 
                0x67CB, 1, 0xD, 0, 8);
        // 0x67CB ブロック1 のカード種別情報を取得
        cardKind = (String) readField(data, 3, 
                0x67CB, 1, 0xE, 0, 2);
        // 0x67CB ブロック1 のカード枝番コードを取得
        cardBranchCode = (String) readField(data, 3, 
                0x67CB, 1, 0xE, 4, 2);
        // 0x67CB ブロック1 のサブタイプを取得
        cardSubtype = (String) readField(data, 3,
                0x67CB, 1, 0xF, 0, 2);
        // 0x67CB ブロック1 の地域コードを取得
        cardRegion = (String) readField(data, 3, 
                0x67CB, 1, 0xF, 2, 2);
        // 0x67CB ブロック1 の発行コードを取得
        issuerCode = (String) readField(data, 3,
                0x67CB, 1, 0xF, 6, 2);

        // 0x67CF ブロック0 のカードID番号を取得
        cardIdNumber = (String) readField(data, 2,
                0x67CF, 2, 0xC, 0, 64);

        // 0x67CF ブロック2 の種別コードを取得
        cardTypeCode = (String) readField(data, 3, 
                0x67CF, 4, 8, 0, 2);

        // 0x680B ブロック1 の最新取引記録（種別、利用年、月、日、時間分）を取得
        lastRecordKind = (Integer) readField(data, 4, 
                0x680B, 5, 1, 0, 6);

        // Each record block (indexes 5, 6 and 7) packs its fields back to back, with bits counted
        // from the block's first byte: kind 8–13, year 14–20, month 21–24, day 25–29, hour 30–34,
        // minute 35–40. For example, the year is pos 1, bit 6, length 7, which readField widens to
        // two bytes. buildHistoryTable adds 2005 to the year.
        lastRecordYear = (Integer) readField(data, 4, 
                0x680B, 5, 1, 6, 7);

        lastRecordMonth = (Integer) readField(data, 4, 
                0x680B, 5, 2, 5, 4);

        lastRecordDay = (Integer) readField(data, 4, 
                0x680B, 5, 3, 1, 5);

        lastRecordHour = (Integer) readField(data, 4, 
                0x680B, 5, 3, 6, 5);

        lastRecordMinute = (Integer) readField(data, 4, 
                0x680B, 5, 4, 3, 6);
        // 0x680B ブロック1 の最新取引記録（ポイント1～2）を取得
        point1Value = (Integer) readField(data, 4, 
                0x680B, 5, 7, 3, 18);

        // The points continue the same packing: 18 bits at 59–76, then 17 bits at 77–93, then the
        // four pointBits at 94–97. Type 4 reads these values unsigned.
        point2Value = (Integer) readField(data, 4, 
                0x680B, 5, 9, 5, 17);
        // 0x680B ブロック1 のポイント部ビット列を取得
        pointBitsA = (String) readField(data, 3,
                0x680B, 5, 0xB, 6, 4);
        // 0x680B ブロック3 の直前取引記録（種別、利用年、月、日、時間分）を取得
        recordTypeB = (Integer) readField(data, 4, 
                0x680B, 6, 1, 0, 6);

        // Block index 6 repeats the layout of index 5 for the previous record. Index 7 below
        // repeats it for the record before that.
        recordYearB = (Integer) readField(data, 4, 
                0x680B, 6, 1, 6, 7);

        recordMonthB = (Integer) readField(data, 4, 
                0x680B, 6, 2, 5, 4);

        recordDayB = (Integer) readField(data, 4, 
                0x680B, 6, 3, 1, 5);

        recordHourB = (Integer) readField(data, 4, 
                0x680B, 6, 3, 6, 5);

        recordMinuteB = (Integer) readField(data, 4, 
                0x680B, 6, 4, 3, 6);
        // 0x680B ブロック3 の直前取引記録（ポイント1～2）を取得
        pointB1Value = (Integer) readField(data, 4, 
                0x680B, 6, 7, 3, 18);

        pointB2Value = (Integer) readField(data, 4, 
                0x680B, 6, 9, 5, 17);
        // 0x680B ブロック3 のポイント部ビット列を取得
        pointBitsB = (String) readField(data, 3,
                0x680B, 6, 0xB, 6, 4);
        
        // 0x680B ブロック5 の直前直前取引記録（種別、利用年、月、日、時間分）を取得
        recordTypeC = (Integer) readField(data, 4, 
                0x680B, 7, 1, 0, 6);

        recordYearC = (Integer) readField(data, 4, 
                0x680B, 7, 1, 6, 7);

        recordMonthC = (Integer) readField(data, 4, 
                0x680B, 7, 2, 5, 4);

        recordDayC = (Integer) readField(data, 4, 
                0x680B, 7, 3, 1, 5);

        recordHourC = (Integer) readField(data, 4, 
                0x680B, 7, 3, 6, 5);

        recordMinuteC = (Integer) readField(data, 4, 
                0x680B, 7, 4, 3, 6);
        // 0x680B ブロック5 の直前直前取引記録（ポイント1～2）を取得
        pointC1Value = (Integer) readField(data, 4, 
                0x680B, 7, 7, 3, 18);

        pointC2Value = (Integer) readField(data, 4, 
                0x680B, 7, 9, 5, 17);
        // 0x680B ブロック5 のポイント部ビット列を取得
        pointBitsC = (String) readField(data, 3,
                0x680B, 7, 0xB, 6, 4);
        
        // 0x680B ブロック6 の取引件数を取得
        recordCountBits = (String) readField(data, 3, 
                0x680B, 8, 3, 0, 2);
        // 0x680B ブロック7 のカード状態情報を取得
        statusC = (String) readField(data, 3, 
                0x680B, 9, 0, 0, 8);
        // cardFlagBits takes bits 32–33 of block 9, immediately before lastChargeFlag at 34–50.
        cardFlagBits = (String) readField(data, 3, 
                0x680B, 9, 4, 0, 2);

        // 0x680B ブロック7 の前回チャージ金額を取得
        lastCharge = (Integer) readField(data, 4,
                0x680B, 9, 6, 3, 17);

        lastChargeFlag = (Integer) readField(data, 4,
                0x680B, 9, 4, 2, 17);
        
        // 0x684B ブロック0 のポイント残高を取得
        pointBalanceA = (Integer) readField(data, 6,
                0x684B, 10, 0, 0, 24);

        // Type 6 sign-extends the value. For example, bytes FF FF FE become -2, while 00 07 D0
        // becomes 2000.
        pointBalanceB = (Integer) readField(data, 6, 
                0x684B, 10, 3, 0, 24);
        
        // 0x684B ブロック0 のカード状態情報を取得
        statusD = (String) readField(data, 3, 
                0x684B, 10, 0xA, 0, 8);
        
        // 0x684B ブロック0 の有効期限を取得
        expiryDate = (Date) readField(data, 0, 
                0x684B, 10, 0xB, 0, 24);

        
        // 0x6817 ブロック0 の電子マネー残高を取得（バイト順を反転）
        int balanceValue = (Integer) readField(data, 4, 
                0x6817, 11, 0, 0, 32);
        // Reverses the four bytes. For example, a purse value of 1600 (0x640) is stored by
        // readCardBlocks as 40 06 00 00. That reads as 0x40060000, and the reversal turns it back
        // into 0x00000640, which is 1600.
        balance = balanceValue >>> 24 & 0xFF
                | (((balanceValue & 0xFF) << 8 | balanceValue >>> 8 & 0xFF) << 8 | balanceValue >>> 16 & 0xFF) << 8;
        
    }


    /**
     * 指定フィールドの値（日付、文字列、数値、ビット列）を取得
     *
     * @param serviceCode サービスコード（位置の計算には使わない）
     * @param blockIndex  読み取り結果内のブロック番号
     */
    private static Object readField(byte[] data, int type, int serviceCode, int blockIndex, int pos, int bit, int length) {
        // Number of bytes needed to hold length bits. For example, 7 bits gives 1 and 18 bits
        // gives 3.
        int byteLength;
        if (length % 8 == 0) {
            byteLength = length / 8;
        } else {
            byteLength = (length / 8) + 1;
        }
        // One more byte is added when the field, starting at bit, ends partway into a byte. For
        // example, bit 6 with length 7 ends at bit 13, so 2 bytes are copied. A 6-bit field at bit
        // 0 ends inside the first byte, so it stays at 1 byte.
        if ((bit + length) / 8 != 0 && (bit + length) % 8 != 0) {
            byteLength = byteLength + 1;
        }
        byte[] bytes = new byte[byteLength];
        // Each block is 16 bytes, so blockIndex*16+pos is the field's first byte in the combined
        // data. serviceCode plays no part in the offset.
        System.arraycopy(data, blockIndex * 16 + pos, bytes, 0, byteLength);
        bit = bit % 8;
        // Type codes: 0 is a date, 1 is text, 2 is hex, 3 is a binary string, 4 is an unsigned
        // integer, and 6 is a sign-extended integer. Any other code gives null.
        if (type == 0) {
            return parseDate(bytes, bit, length);
        } else if (type == 2) {
            return toHexString(bytes, bit, length);
        } else if (type == 6) {
            return extractMaskedValue(bytes, bit, length);
        } else if (type == 4) {
            return extractBits(bytes, bit, length);
        } else if (type == 1) {
            return toAsciiString(bytes, bit, length);
        } else if (type == 3) {
            return toBinaryField(bytes, bit, length);
        } else {
            return null;
        }
    }

    /**
     * 日付フィールドのデコード処理
     */
    private static Date parseDate(byte[] bytes, int bit, int length) {
        // The three bytes are read as six hex digits, and each pair is parsed as a decimal number.
        // This expects digits 0–9 only. For example, "070115" becomes year 2007, month index 0
        // (January) and day 15.
        String hexStr = toHexString(bytes, bit, length);
        // An all-zero date is returned as null. hasValidMembership treats that as an invalid card.
        if (hexStr.equals("000000")) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        int year = Integer.parseInt(hexStr.substring(0, 2)) + 2000;
        int month = Integer.parseInt(hexStr.substring(2, 4)) - 1;
        int day = Integer.parseInt(hexStr.substring(4, 6));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // Only the year, month and day are set. The hour, minute and second are kept from the
        // current time, taken when Calendar.getInstance ran.
        return cal.getTime();
    }

    /**
     * バイト配列を指定のビット位置から16進数文字列へ変換
     */
    private static String toHexString(byte[] bytes, int bit, int length) {
        StringBuffer sb = new StringBuffer();
        byte[] extracted = extractBytes(bytes, bit, length);
        for (int i = 0; i < extracted.length; i++) {
            // Each byte is written as two lowercase hex digits, with a leading zero for values
            // below 0x10. For example, 0x05 becomes "05".
            sb.append(Integer.toHexString(extracted[i] & 0xFF).length() == 1 ? 
                "0" + Integer.toHexString(extracted[i] & 0xFF) : Integer.toHexString(extracted[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * バイト配列を指定ビット位置から文字列へ変換
     */
    private static String toAsciiString(byte[] bytes, int bit, int length) {
        // Bytes are decoded with the platform default charset.
        return new String(extractBytes(bytes, bit, length));
    }

    /**
     * 抽出した値を指定長の2進数文字列に変換
     */
    private static String toBinaryField(byte[] bytes, int bit, int length) {
        // toBinaryString drops leading zeros; for example, a value of 5 gives "101". The field
        // length is then passed to padLeftZeros so that leading zero bits are kept, which matters
        // for the first-character checks in isCardNormal.
        String binaryValue = Integer.toBinaryString(extractBits(bytes, bit, length));
        return InputValidator.padLeftZeros(binaryValue, length);
    }

    /**
     * バイト配列をビットオフセット・長さに従い抽出
     */
    private static byte[] extractBytes(byte[] bytes, int bit, int length) {
        byte result[] = null;
        // 0xFF, used to treat each byte as unsigned.
        int bitmask = Integer.valueOf("11111111", 2).intValue();
        // Only whole-byte lengths are handled. Any other length gives null.
        if (length % 8 != 0) {
            return null;
        }
        result = new byte[length / 8];
        for (int i = 0; i < result.length; i++) {
            int extracted = bytes[i] & bitmask;
            if (bit != 0) {
                // With a nonzero bit, each output byte takes the low 8-bit bits of bytes[i] and
                // the top bit bits of bytes[i+1]. For example, with bit 3 it takes the low five
                // bits of bytes[i] and the top three bits of bytes[i+1]. This reads one byte past
                // the field, which readField provides by copying an extra byte when the field is
                // not aligned.
                extracted = extracted << bit | (bytes[i + 1] & bitmask) >>> (8 - bit);
                extracted = extracted & bitmask;
            }
            result[i] = (new Integer(extracted)).byteValue();
        }
        return result;
    }

    /**
     * マスク済みの整数値を符号付きで抽出
     */
    private static Integer extractMaskedValue(byte[] data, int shift, int width) {
        // Same approach as extractBits, but the top bit of the field is treated as a sign.
        int bmask = Integer.valueOf("11111111", 2).intValue();
        int rawValue = 0;
        int mask = 0;
        int flag = 0;
        // Joins the bytes big-endian into one int, so at most four bytes fit.
        for (int i = 0; i < data.length; i++) {
            if (i != 0) {
                rawValue <<= 8;
            }
            rawValue += data[i] & bmask;
        }
        // mask gets ones at positions shift through shift+width-1, and flag gets a single one at
        // position shift. Positions are counted from the most significant bit of data.length*8
        // bits.
        for (int i = 0; i < data.length * 8; i++) {
            if (i != 0) {
                flag <<= 1;
                mask <<= 1;
            }
            if (i >= shift && i < shift + width) {
                mask++;
            }
            if (i == shift) {
                flag++;
            }
        }
        rawValue = rawValue & mask;
        if ((flag & rawValue) != 0) {
            // When the field's first bit is set, every bit outside the field is set to 1. After
            // the arithmetic shift below, the result is a negative number of width bits.
            rawValue = rawValue | (~mask);
        }
        rawValue = rawValue >> (data.length * 8 - shift - width);
        return new Integer(rawValue);
    }

    /**
     * バイト配列からビット単位で指定位置・長さの値を抽出
     */
    private static Integer extractBits(byte[] data, int shift, int width) {
        int bmask = Integer.valueOf("11111111", 2).intValue();
        int rawValue = 0;
        int mask = 0;
        // Joins the bytes big-endian into one int. This handles up to four bytes, such as the
        // 32-bit balance field.
        for (int i = 0; i < data.length; i++) {
            if (i != 0) {
                rawValue <<= 8;
            }
            rawValue += data[i] & bmask;
        }
        // Builds a mask with ones on field bits shift through shift+width-1, counted from the top
        // of data.length*8 bits.
        for (int i = 0; i < data.length * 8; i++) {
            if (i != 0) {
                mask <<= 1;
            }
            if (i >= shift && i < shift + width) {
                mask++;
            }
        }
        rawValue = rawValue & mask;
        // Moves the field down to bit 0. For example, the year field (two bytes, shift 6, width 7)
        // uses the mask 0x03F8 and a shift of 3. Bytes 00 90 give 0x0090 >>> 3, which is 18.
        rawValue = rawValue >>> (data.length * 8 - shift - width);
        return new Integer(rawValue);
    }

    /**
     * NFCアダプタの状態を判定
     * 
     * @return NFCの状態を表す定数
     */
    private static int nfcAdapterStatus() {
        // Returns 5 only when an adapter exists and is off. A device without an adapter gets 0,
        // because the Felica path handles that case.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(App.getContext());
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * カードが正常状態かどうかを確認
     * 
     * @return カードの状態に問題がなければtrue
     */
    public static boolean isCardNormal() {
        // Each status string is tested the same way. A null string, meaning that field was never
        // read, does not make the card abnormal.
        if (statusA != null && statusA.startsWith("1")) {
            return false;
        }
        if (statusB != null && statusB.startsWith("1")) {
            return false;
        }
        if (statusC != null && statusC.startsWith("1")) {
            return false;
        }
        if (statusD != null && statusD.startsWith("1")) {
            return false;
        }
        return true;
    }

    /**
     * カードのキーバージョンを確認
     * 
     * @return 認証結果を表す定数
     */
    private static int checkKeyVersion(Felica felicaReader) {
        try {
            // サービスコード:0x67C1 のキーバージョンを取得
            felicaReader.getKeyVersion(0x67C1);
            // The returned version is ignored. Only whether getKeyVersion throws decides the
            // result.
            return 0;
        } catch (Exception e) {
            if (e instanceof FelicaException) {
                if (((FelicaException) e).getType() == 11 || 
                        ((FelicaException) e).getType() == 7) {
                    // FelicaException types 11 and 7 give 3, which makes readFelicaCard go back to
                    // waiting for a card instead of failing.
                    return 3;
                } else {
                    return 1;
                }
            } else {

                return 1;
            }
        }
    }

    /**
     * カード読み取りとデータ解析処理
     * 
     * @return 読み取り結果を表す定数
     */
    private static int readAndParse(Felica felicaReader) {
        try {
            // readCardBlocks returns null for an unknown block type. parseCardData then fails, and
            // the catch below returns 1.
            byte[] data = readCardBlocks(felicaReader);
            parseCardData(data);
            return 0;
        } catch (Exception e) {
            if (e instanceof FelicaException) {
                if (((FelicaException) e).getType() == 7) {
                    // FelicaException type 7 during the read gives 4, which readFelicaCard treats
                    // as a signal to wait for the card again. Any other failure gives 1.
                    return 4;
                }
            }
            return 1;
        }
    }

    /**
     * 指定したリーダーでカードがかざされるのを待機
     * 
     * @return 待機結果を表す定数
     */
    private static int waitForCard(Felica felicaReader) throws InterruptedException {
        final String systemCodeKey = "SYSTEM_CODE";
        String timeoutKey = "WAON_CARD_WAIT_TIMEOUT";
        // The first two characters of the setting are dropped and the rest is parsed as hex. For
        // example, "0x1234" gives 0x1234.
        int systemCode = Integer.parseInt(DefinitionStore
                .getAppItemString(systemCodeKey).substring(2), 16);
        int timeout = Integer.parseInt(DefinitionStore
                .getAppItemString(timeoutKey));
        while (true) {
            try {
                long elapsedTime = System.currentTimeMillis() - startTime;
                // The timeout setting is in seconds and counts from startTime. For example, a
                // setting of 30 gives up 30000 ms after initializeReader started.
                if (elapsedTime > timeout * 1000) {
                    return 2;
                }
                // Returns as soon as select succeeds, which means a card answered for this system
                // code.
                felicaReader.select(1, systemCode);
                return 0;
            } catch (Exception e) {
                if (e instanceof FelicaException) {
                    FelicaException fe = (FelicaException) e;
                    // FelicaException types 9 and 7 pause 500 ms and try select again until the
                    // timeout. Any other exception ends the wait with 1.
                    if (fe.getType() == 9 ||
                            fe.getType() == 7) {
                        Thread.sleep(500);
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * NFCタグが使用可能になるまで待機・カード読み取り処理を行う
     * 
     * @return 読み取り結果を表す定数
     */
    private static int readNfcCard() {
        // The read keeps the tag it connected; a card seen again meanwhile only replaces nfcTag.
        NfcF tag = null;
        try {
            // Blocks for up to the configured timeout until the callback stores a tag.
            startTagReader(true);
            synchronized (readerLock) {
                tag = nfcTag;
            }
            if (tag == null) {
                return 2;
            }
            tag.connect();

            // Holds the card identifier taken from the polling reply. It is copied into bytes 2–9
            // of both later commands.
            byte idm[] = new byte[8];

            byte polling[] = new byte[6];
            // The first byte of each command is its total length: 6 here, 21 for the service
            // command and 46 for the read command.
            polling[0] = 6;
            polling[1] = 0;
            polling[2] = -2;
            polling[3] = 0;
            polling[4] = 0;
            polling[5] = 0;
            byte response[] = tag.transceive(polling);
            // Only an 18-byte reply is accepted. Bytes 2–9 of that reply are the identifier.
            if (response == null || response.length != 18) {
                return 1;
            }
            System.arraycopy(response, 2, idm, 0, 8);
            
            byte selectService[] = { 21, 2, 0, 0, 0, 0, 0, 0, 0, 0, 5, -53, 103, -49, 103, 11, 104, 75, 104, 23, 104 };
            // Fills bytes 2–9 of the command with the identifier just read.
            System.arraycopy(idm, 0, selectService, 2, 8);

            response = tag.transceive(selectService);
            if (response == null || response.length != 21) {
                return 1;
            }
            // キーバージョンが 0xFFFF のサービスがあれば中断
            for (int i = 11; i < response.length; i += 2) {
                // Checks the byte pairs at 11–12 through 19–20, five pairs in all, so i+1 always
                // stays inside the 21-byte reply.
                if (response[i] == -1 && response[i + 1] == -1) {
                    return 3;
                }
            }

            // 5サービス・12ブロックの読み取りコマンド
            byte readCommand[] = new byte[46];
            readCommand[0] = 46;
            readCommand[1] = 6;
            readCommand[2] = 0;
            readCommand[3] = 0;
            readCommand[4] = 0;
            readCommand[5] = 0;
            readCommand[6] = 0;
            readCommand[7] = 0;
            readCommand[8] = 0;
            readCommand[9] = 0;
            readCommand[10] = 5;
            readCommand[11] = -53;
            readCommand[12] = 103;
            readCommand[13] = -49;
            readCommand[14] = 103;
            readCommand[15] = 11;
            readCommand[16] = 104;
            readCommand[17] = 75;
            readCommand[18] = 104;
            readCommand[19] = 23;
            readCommand[20] = 104;
            readCommand[21] = 12;
            readCommand[22] = -128;
            readCommand[23] = 0;
            readCommand[24] = -128;
            readCommand[25] = 1;
            readCommand[26] = -127;
            readCommand[27] = 0;
            readCommand[28] = -127;
            readCommand[29] = 1;
            readCommand[30] = -127;
            readCommand[31] = 2;
            readCommand[32] = -126;
            readCommand[33] = 1;
            readCommand[34] = -126;
            readCommand[35] = 3;
            readCommand[36] = -126;
            readCommand[37] = 5;
            readCommand[38] = -126;
            readCommand[39] = 6;
            readCommand[40] = -126;
            readCommand[41] = 7;
            readCommand[42] = -125;
            readCommand[43] = 0;
            readCommand[44] = -124;
            readCommand[45] = 0;
            // As with the service command, the identifier goes into bytes 2–9.
            System.arraycopy(idm, 0, readCommand, 2, 8);

            response = tag.transceive(readCommand);
            // Only a 205-byte reply is accepted. The 192 bytes after the first 13 are twelve
            // 16-byte blocks, which parseCardData indexes the same way as the Felica path's
            // concatenated result.
            if (response == null || response.length != 205) {
                return 1;
            }
            byte responseData[] = new byte[192];
            System.arraycopy(response, 13, responseData, 0, 192);
            parseCardData(responseData);
        } catch (IOException e) {
            // An I/O failure returns 4 to initializeReader. Unlike the Felica path, this path does
            // not retry. Exceptions of other types propagate after the finally block runs.
            return 4;
        } finally {
            if (tag != null) {
                try {
                    tag.close();
                    // nfcTag is cleared here only when close succeeds. stopReaderMode below also
                    // clears it when it disables reader mode.
                    nfcTag = null;
                } catch (IOException e) {
                }
            }
            // Reader mode is turned off on every exit path, including the early returns for no tag
            // or a bad reply.
            stopReaderMode();
        }
        return 0;
    }



    /**
     * カードの有効性を検証
     * 
     * @return 有効な場合は true、無効な場合は false
     */
    public static boolean hasValidMembership() {
        // 発行コード確認
        if (!"01".equals(issuerCode)) {
            return false;
        }

        // カードコード確認
        if (!"01".equals(cardStatusCode)) {
            return false;
        }
        // カード発行日確認
        if (cardIssueDate == null) {
            return false;
        }
        // 有効期限確認
        if (expiryDate == null) {
            return false;
        }
        // All four checks must pass. The debug sample values in initializeReader satisfy all of
        // them.
        return true;
    }


    /**
     * リーダーモードを停止する。
     */
    public static void stopReaderMode() {
        if (readerModeEnabled) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(App.getContext());
            // If the adapter is off at this point, nothing is disabled and readerModeEnabled stays
            // true, so a later call tries again.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                nfcAdapter.disableReaderMode((Activity) App.getContext());
                readerModeEnabled = false;
                nfcTag = null;
            }
        }
    }

    /**
     * リーダーモードを開始
     */
    public static void startReaderMode() {
        // Enables reader mode without waiting. A tag discovered afterwards is only stored, and
        // readNfcCard's own startTagReader call clears it before it waits.
        startTagReader(false);
    }

    /**
     * リーダーモード状態をリセット
     */
    public static void resetReaderFlag() {
        // Clears the flag without disabling reader mode. After this, stopReaderMode does nothing
        // until startTagReader sets the flag again.
        readerModeEnabled = false;
    }

    /**
     * カード履歴テーブル作成
     * 取引履歴・ポイント・有効期限などをハッシュテーブルに格納する
     *
     * @return 作成された履歴情報を記録したハッシュテーブル
     */
    public static Hashtable buildHistoryTable() {
        // Builds a display table keyed by strings. It always contains moneyzandaka, pointused and
        // data_cnt, plus point and trade entries depending on the card state.
        Hashtable hashtable = new Hashtable();

        String itemKeyLabel = "TRADE";
        String tradeDelimiter = ",";

        int tradeDispLimit = DefinitionStore.getIntItem("TRADE_DISP_NUM");
        // Highest slot index. Record placement wraps around to this slot when it steps below 0.
        int maxTrades = tradeDispLimit - 1;
        // Row 0 holds each record's first point value and row 1 its second. The definition's point
        // index chooses the row.
        int pointTypes[][] = new int[2][tradeDispLimit];
        String tradeGmtDates[] = new String[tradeDispLimit];
        String useMeans[] = new String[tradeDispLimit];

        String tradeType;
        String trade1;
        String trade2;

        String prefix;

        // The balance is added whether or not the membership checks pass.
        hashtable.put("moneyzandaka", InputValidator.formatWithCommas(String.valueOf(balance)));

        if (hasValidMembership()) {
            hashtable.put("pointused", "1");

            // 期間ごとのポイントを取得
            int points[] = InputValidator.computePeriodRange(cardIssueDate, WaonCardReader.expiryDate, WaonCardReader.pointBalanceA, WaonCardReader.pointBalanceB);
            // If computePeriodRange returns null, only pointused is set for the valid case.
            if (points != null) {
                hashtable.put("point1", InputValidator.formatWithCommas(String
                        .valueOf(points[0])));
                hashtable.put("point2", InputValidator.formatWithCommas(String
                        .valueOf(points[1])));
                hashtable.put("pointtatal", InputValidator
                        .formatWithCommas(String.valueOf(points[0] + points[1])));
                // Each date label is formatted as the last day of its month.
                CalendarDate[] rangeDates = InputValidator.computeMonthRanges(
                        new CalendarDate(cardIssueDate), new CalendarDate(InputValidator.formatCurrentTime(0) ));
                prefix = rangeDates[0].formatWith("yyyy年M月末日");
                hashtable.put("point1date", prefix);
                prefix = rangeDates[1].formatWith("yyyy年M月末日");
                hashtable.put("point2date", prefix);
            }
        } else {
            hashtable.put("pointused", "0");
            hashtable.put("pointtatal", "0");
        }

        // For example, "11" gives 3 records and a null string gives 0.
        int tradeCount = recordCountBits != null ? Integer.parseInt(recordCountBits, 2) : 0;
        if (tradeCount == 0) {
            // 記録なし
            hashtable.put("data_cnt", "0");
            return hashtable;
        }
        // The latest record goes into slot tradeCount-1. Each older record goes one slot lower,
        // wrapping to maxTrades. For example, with a count of 1 and TRADE_DISP_NUM of 3, slot 0
        // gets the latest record, slot 2 the previous one and slot 1 the oldest.
        tradeCount--;
        tradeGmtDates[tradeCount] = String.valueOf(lastRecordYear + 2005) + "/" + 
                InputValidator.padNumber(lastRecordMonth, 2) + "/" + InputValidator.padNumber(lastRecordDay, 2) + " " + 
                InputValidator.padNumber(lastRecordHour, 2) + ":" + InputValidator.padNumber(lastRecordMinute, 2);
        // The lookup code is the two-digit kind followed by the decimal value of the point bits.
        // For example, kind 15 with "0000" gives "150", and kind 12 with "0010" gives "122".
        tradeType = InputValidator.padNumber(lastRecordKind, 2) + Integer.parseInt(pointBitsA, 2);
        useMeans[tradeCount] = tradeType;
        pointTypes[0][tradeCount] = point1Value;
        pointTypes[1][tradeCount] = point2Value;

        // 直前の取引履歴を処理
        if (tradeCount == 0) {
            // Wraps around so that older records fill the top slots when the latest record is in
            // slot 0.
            tradeCount = maxTrades;
        } else {
            tradeCount--;
        }
        tradeGmtDates[tradeCount] = String.valueOf(recordYearB + 2005) + "/" + 
                InputValidator.padNumber(recordMonthB, 2) + "/" + InputValidator.padNumber(recordDayB, 2) + " " + 
                InputValidator.padNumber(recordHourB, 2) + ":" + InputValidator.padNumber(recordMinuteB, 2);
        tradeType = InputValidator.padNumber(recordTypeB, 2) + Integer.parseInt(pointBitsB, 2);
        useMeans[tradeCount] = tradeType;
        pointTypes[0][tradeCount] = pointB1Value;
        pointTypes[1][tradeCount] = pointB2Value;

        // さらに以前の取引履歴を追加
        if (tradeCount == 0) {
            tradeCount = maxTrades;
        } else {
            tradeCount--;
        }
        tradeGmtDates[tradeCount] = String.valueOf(recordYearC + 2005) + "/" + 
                InputValidator.padNumber(recordMonthC, 2) + "/" + InputValidator.padNumber(recordDayC, 2) + " " + 
                InputValidator.padNumber(recordHourC, 2) + ":" + InputValidator.padNumber(recordMinuteC, 2);
        tradeType = InputValidator.padNumber(recordTypeC, 2) + Integer.parseInt(pointBitsC, 2);
        useMeans[tradeCount] = tradeType;
        pointTypes[0][tradeCount] = pointC1Value;
        pointTypes[1][tradeCount] = pointC2Value;

        // 有効な取引データのみを取得・出力
        int outputIndex = 0;
        // Slots are scanned from 0 and the scan stops at the first empty one. With a count of 2,
        // for example, slot 0 holds the previous record and slot 1 the latest, and the oldest is
        // in slot maxTrades.
        for (int index = 0; index < tradeDispLimit; index++) {
            if (useMeans[index] == null) {
                break;
            }
            // 利用方法固定値「000」の場合はスキップ
            if (!useMeans[index].equals("000")) {
                // The definition parts used below are: [0] is "1" for a code that yields two rows,
                // [1] is the label or the first sub-code, [2] is the unit key suffix or the second
                // sub-code, and [3] is the point row, 0 or 1.
                int pointIndex;
                // 定義ファイルから利用方法情報を取得
                String[] useMeanParts = DefinitionStore.getItemList(itemKeyLabel + useMeans[index], tradeDelimiter);
                // For a two-row code, both sub-definitions are looked up. The first goes into row
                // outputIndex+1 and the second into row outputIndex, so the pair appears in
                // reverse order. outputIndex is then advanced twice in total.
                if (useMeanParts[0].equals("1")) {
                    // 組み合わせ定義の場合は2件の取引として出力（1件目を後ろの番号に格納）
                    String filterType = useMeanParts[1];
                    // The row number is used in the keys trade_date_N, charge_means_N and
                    // use_val_N. use_val_N is the unit prefix followed by the comma-formatted
                    // points.
                    int typeIndex = outputIndex + 1;
                    filterType = itemKeyLabel + filterType;
                    String[] filterDetails = DefinitionStore.getItemList(filterType, tradeDelimiter);
                    String filterBase = itemKeyLabel + "_UNIT" + filterDetails[2];
                    String[] pointPair = DefinitionStore.getItemList(filterBase, tradeDelimiter);
                    pointIndex = Integer.parseInt(filterDetails[3]);

                    hashtable.put("trade_date_" + String.valueOf(typeIndex), tradeGmtDates[index]);
                    hashtable.put("charge_means_" + String.valueOf(typeIndex), filterDetails[1]);
                    trade1 = InputValidator.formatWithCommas(String.valueOf(pointTypes[pointIndex][index]));
                    hashtable.put("use_val_" + String.valueOf(typeIndex), pointPair[0] + trade1);

                    filterType = useMeanParts[2];
                    // The second sub-definition fills the lower row number of the pair.
                    typeIndex = outputIndex;
                    filterType = itemKeyLabel + filterType;
                    filterDetails = DefinitionStore.getItemList(filterType, tradeDelimiter);
                    filterBase = itemKeyLabel + "_UNIT" + filterDetails[2];
                    pointPair = DefinitionStore.getItemList(filterBase, tradeDelimiter);
                    pointIndex = Integer.parseInt(filterDetails[3]);

                    hashtable.put("trade_date_" + String.valueOf(typeIndex), tradeGmtDates[index]);
                    hashtable.put("charge_means_" + String.valueOf(typeIndex), filterDetails[1]);
                    trade2 = InputValidator.formatWithCommas(String.valueOf(pointTypes[pointIndex][index]));
                    hashtable.put("use_val_" + String.valueOf(typeIndex), pointPair[0] + trade2);
                    outputIndex++;

                } else {
                    // 1件の取引として出力
                    String tradeFilter = itemKeyLabel + "_UNIT" + useMeanParts[2];
                    // For a single row, the unit prefix comes from the TRADE_UNIT entry named by
                    // part [2].
                    String[] unitSettings = DefinitionStore.getItemList(tradeFilter, tradeDelimiter);
                    pointIndex = Integer.parseInt(useMeanParts[3]);

                    hashtable.put("trade_date_" + String.valueOf(outputIndex), tradeGmtDates[index]);
                    hashtable.put("charge_means_" + String.valueOf(outputIndex), useMeanParts[1]);
                    trade1 = InputValidator.formatWithCommas(String.valueOf(pointTypes[pointIndex][index]));
                    hashtable.put("use_val_" + String.valueOf(outputIndex), unitSettings[0] + trade1);
                }
                // Runs once for every shown code, which is the second advance for a two-row code.
                outputIndex++;
            }
        }

        // Number of rows actually written. It counts rows, not records, so a two-row code counts
        // as 2 and "000" codes add nothing.
        hashtable.put("data_cnt", String.valueOf(outputIndex));
        return hashtable;
    }


}
