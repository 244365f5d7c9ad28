/*
 * Static helpers that check user-entered form values for the app's screens. Each one reports the
 * first rule that fails in a message dialog and returns false. The class also holds formatting,
 * byte, hashing and clock utilities that these checks and other screens share. Length limits are
 * counted in MS932 (Shift_JIS) bytes through toSjisBytes, so a full-width character uses two of
 * the allowed bytes, and most limits are read from DefinitionStore at call time. Many checks also read
 * shared state in FelicaCardManager and values from LoginActivity's last response. A server clock offset set
 * by setServerTime shifts every "now" that formatCurrentTime produces, and the period calculations
 * compare those values as yyyymmdd integers.
 */
package app.core;

import android.graphics.Color;

import app.auth.RegistrationScreen;
import app.auth.WaonScreen;
import app.auth.WaonTradeScreen;
import waon.app.App;
import waon.app.CampaignBanner;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public abstract class InputValidator {
    /**
     * Palette of opaque colors, built once in the static block with Color.rgb and shared by any
     * view that needs them.
     */
    public static final int colorAlert;
    public static final int colorBlack;
    public static final int colorCream;
    public static final int colorLightBlue;
    public static final int colorNavy;
    public static final int colorRed;
    public static final int colorWhite;
    /**
     * Milliseconds to add to the device clock to get server time. It stays zero until
     * setServerTime is called, and formatCurrentTime reads it.
     */
    private static long serverTimeOffset;
    /**
     * Shared state: refreshPointBalance only queries the point balance when this equals "02", and
     * resetStatus clears it to an empty string.
     */
    public static String status;
    /**
     * Five text sizes in a fixed order; callers index into this array, so reordering it changes
     * every user.
     */
    public static final float[] textSizes;
    /**
     * handleRegistrationPrompt sets this to "03" when service mode 5 is chosen and never clears
     * it.
     */
    public static String tradeType;

    static {
        colorWhite = Color.rgb(255, 255, 255);
        colorBlack = Color.rgb(0, 0, 0);
        colorRed = Color.rgb(255, 0, 0);
        colorLightBlue = Color.rgb(128, 207, 226);
        colorCream = Color.rgb(255, 255, 247);
        colorNavy = Color.rgb(26, 26, 55);
        colorAlert = Color.rgb(255, 25, 0);
        textSizes = new float[]{20.0f, 14.0f, 18.0f, 12.5f, 48.0f};
        serverTimeOffset = 0;
    }

    /**
     * Checks run in order: presence, MS932 byte length from 1 to INCHK_KNJSNAME_DIGIT_MAX, then
     * allowed characters. Only the first failure's message is shown, so a name that is both too
     * long and has bad characters reports only the length error.
     */
    public static boolean isValidKanjiShortName(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ01");
            return false;
        }
        if (!hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_KNJSNAME_DIGIT_MAX"))) {
            showErrorMessage("KMMZ07");
            return false;
        } else if (isValidKanjiChars(str)) {
            return true;
        } else {
            showErrorMessage("KMMZ0R");
            return false;
        }
    }

    /**
     * Precondition: str has at least four leading digits, as in a yyyymmdd string; otherwise
     * substring or parseInt throws.
     */
    private static int parseYear(String str) {
        String strSubstring = str.substring(0, 4);
        return Integer.parseInt(strSubstring);
    }

    /**
     * Same order as the kanji checks, but the character rule is katakana-only. The byte limit
     * counts each full-width letter as two bytes, so a limit of 20 admits ten letters.
     */
    public static boolean isValidKanaName(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ04");
            return false;
        }
        if (!hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_KANANAME_DIGIT_MAX"))) {
            showErrorMessage("KMMZ0A");
            return false;
        } else if (isKatakanaOnly(str)) {
            return true;
        } else {
            showErrorMessage("KMMZ0U");
            return false;
        }
    }

    /**
     * Inserts a comma every three digits from the right and keeps a leading minus sign.
     * Precondition: str is non-empty, because its first character is read unconditionally.
     * Example: "1234567" has length 7 and 7 % 3 = 1, so "1," is taken first, the loop adds "234,",
     * and the remaining "567" is appended, giving "1,234,567". "-1234" has its sign stripped,
     * becomes "1,234" and gets the sign back.
     */
    public static String formatWithCommas(String str) {
        // Concatenating with "" turns a null argument into the four-character text "null" instead
        // of throwing.
        String digits = "" + str;
        boolean negative = false;
        if ("-".equals(digits.substring(0, 1))) {
            digits = digits.substring(1, digits.length());
            negative = true;
        }
        String grouped = "";
        // When the length is a multiple of three this block is skipped and the loop alone groups
        // the digits, so "123456" becomes "123,456". Strings of three or fewer characters come
        // back unchanged.
        if (digits.length() > 3 && digits.length() % 3 != 0) {
            grouped = digits.substring(0, digits.length() % 3) + ",";
            digits = digits.substring(digits.length() % 3);
        }
        // Loops only while more than three characters remain, so the last group is appended
        // without a trailing comma.
        while (digits.length() > 3) {
            grouped = grouped + digits.substring(0, 3) + ",";
            digits = digits.substring(3);
        }
        String result = grouped + digits;
        return negative ? "-" + result : result;
    }

    /**
     * Same three checks as isValidKanjiShortName, with the full-name byte limit and its own
     * message codes.
     */
    public static boolean isValidKanjiFullName(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ02");
            return false;
        }
        if (!hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_KNJNAME_DIGIT_MAX"))) {
            showErrorMessage("KMMZ08");
            return false;
        } else if (isValidKanjiChars(str)) {
            return true;
        } else {
            showErrorMessage("KMMZ0S");
            return false;
        }
    }

    /**
     * Returns true as soon as App.openUrl returns. Only an IllegalArgumentException from that call
     * is caught, and it is reported through a labeled message dialog rather than showErrorMessage,
     * so no code is appended in parentheses.
     */
    public static boolean canInvokeApp(String str) {
        try {
            App.openUrl(1, new String[]{str});
            return true;
        } catch (IllegalArgumentException e) {
            new MessageDialog(11, DefinitionStore.getLabeledItem("MSG_KMMZ33")).execute();
            return false;
        }
    }

    // Full-width katakana (Shift_JIS) except a few archaic letters, plus a few dash marks.
    private static boolean isKatakanaOnly(String str) {
        for (int i = 0; i < str.length(); i++) {
            // Each character is encoded on its own. Anything that is not exactly two MS932 bytes
            // fails at once, including ASCII letters, digits and half-width kana.
            byte[] sjisBytes = toSjisBytes(str.substring(i, i + 1));
            if (sjisBytes.length != 2) {
                return false;
            }
            // Combines the two bytes, each masked to unsigned, into one big-endian 16-bit value;
            // the masks stop negative Java bytes from producing negative codes.
            int charCode = (sjisBytes[0] & 0xff) * 256 + (sjisBytes[1] & 0xff);
            // These three codes lie inside the accepted range below, so they must be rejected
            // before the range test.
            if (charCode == 33678 || charCode == 33680 || charCode == 33681) {
                return false;
            }
            // Outside the range, only the three listed extra codes are let through.
            if (charCode < 33600 || charCode > 33684) {
                if (charCode != 33115 && charCode != 33116 && charCode != 33148) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Zero-pads value to at least width digits using a format such as "%1$04d". padNumber(7, 2) gives
     * "07", and a value wider than width is left as is.
     */
    public static String padNumber(int value, int width) {
        return String.format("%1$0" + width + "d", Integer.valueOf(value));
    }

    /**
     * Null or empty passes without any dialog. A non-empty value must be exactly 25 ASCII letters
     * or digits, and that failure also shows no message, leaving reporting to the caller.
     */
    public static boolean isValidOptional25(String str) {
        if (str != null && str.length() != 0) {
            if (str.length() != 25) {
                return false;
            }
            if (!isAlphanumeric(str)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Right-aligns str in a field width characters wide with %s, then turns every space into '0',
     * including any spaces already inside str. padLeftZeros("42", 5) gives "00042"; a string
     * longer than width is unchanged.
     */
    public static String padLeftZeros(String str, int width) {
        return String.format("%1$" + width + "s", str).replace(" ", "0");
    }

    /**
     * The entered number is counted in units of DL_ENABLE_VALUE_UNIT; with a unit of 1000, "3"
     * means 3000. The scaled value must be non-zero and no greater than the caller's limit maxAmount or
     * T1_CHRG_LMT from the login response. It must also keep the balance within the
     * remaining-value limit.
     */
    public static boolean isValidDownloadAmount(String str, int maxAmount) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ63");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ64");
            return false;
        } else if (!hasNoLeadingZero(str)) {
            showErrorMessage("KMMZ4B");
            return false;
        } else if (!hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_WAONDOWN_DIGIT_MAX"))) {
            showErrorMessage("KMMZ65");
            return false;
        } else {
            int enteredUnits = Integer.parseInt(str);
            int amount = enteredUnits * DefinitionStore.getIntItem("DL_ENABLE_VALUE_UNIT");
            if (amount == 0) {
                showErrorMessage("KMMZ66");
                return false;
            } else if (amount > maxAmount) {
                showErrorMessage("KMMZ67");
                return false;
            } else if (amount > Integer.parseInt(LoginActivity.getResponseValue("T1_CHRG_LMT"))) {
                showErrorMessage("KMMZ68");
                return false;
            } else {
                if (isWithinRemainingLimit(amount)) {
                    return true;
                }
                showErrorMessage("KMMZ69");
                return false;
            }
        }
    }

    /**
     * Returns false only when the service code's first character is not '1'. Otherwise it shows a
     * prompt and returns true whatever follows. The mode is the first of 3, 4 and 5 that
     * isServiceEnabledFor accepts, or 0 if none does.
     */
    public static boolean handleRegistrationPrompt() {
        if (!isServiceEnabledFor(0)) {
            return false;
        }
        int mode;
        if (isServiceEnabledFor(3)) {
            mode = 3;
        } else if (isServiceEnabledFor(4)) {
            mode = 4;
        } else if (isServiceEnabledFor(5)) {
            tradeType = "03";
            mode = 5;
        } else {
            mode = 0;
        }
        String labeledItem = DefinitionStore.getLabeledItem("MSG_KMMZ2S");
        MessageDialog messageDialog = new MessageDialog(2, labeledItem);
        messageDialog.execute();
        // If the dialog's confirmed flag is set after execute(), mode 5 opens the registration screen
        // and the other modes start a resume transaction. If the flag is not set, mode 5 exits the
        // app and the other modes do nothing more.
        if (messageDialog.confirmed) {
            if (mode == 5) {
                new RegistrationScreen("JMBNO_REGIST");
            } else {
                ConfigHolder configHolder = new ConfigHolder();
                configHolder.setCount(0);
                configHolder.setVisible(true);
                if (mode == 3) {
                    WaonScreen waonScreen = new WaonScreen("");
                    // Mode 3 attaches a screen as the listener, and this has to happen before
                    // startResumeTransaction is called.
                    configHolder.setListener(waonScreen);
                }
                // A result of 0 opens the follow-up screen or dialog for modes 3 and 4; mode 0
                // starts the transaction but shows nothing afterwards.
                if (TransactionManager.startResumeTransaction(configHolder) == 0) {
                    if (mode == 3) {
                        new WaonScreen("KMG412").execute();
                    } else if (mode == 4) {
                        new MessageDialog(100, "KMG101").execute();
                    }
                }
            }
        } else if (mode == 5) {
            App.exitApp();
        }
        return true;
    }

    /**
     * The byte length must equal INCHK_JMB_NO_DIGIT_MAX or INCHK_JMB_NO_DIGIT_MIN exactly, so
     * lengths between the two are rejected. Length is checked before digits, so a wrong-length
     * value containing letters reports the length message.
     */
    public static boolean isValidJmbNo(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ6B");
            return false;
        } else if (!hasByteLength(str, DefinitionStore.getIntItem("INCHK_JMB_NO_DIGIT_MAX"))
                && !hasByteLength(str, DefinitionStore.getIntItem("INCHK_JMB_NO_DIGIT_MIN"))) {
            showErrorMessage("KMMZ6C");
            return false;
        } else if (isDigitsOnly(str)) {
            return true;
        } else {
            showErrorMessage("KMMZ6D");
            return false;
        }
    }

    /**
     * str is in seconds, and the offset is server time in milliseconds minus the local clock. A
     * server value of 1000 read when the local clock shows 400000 ms gives an offset of 600000.
     * Non-numeric input throws NumberFormatException and leaves the old offset.
     */
    public static void setServerTime(String str) {
        serverTimeOffset = (Long.parseLong(str) * 1000) - System.currentTimeMillis();
    }

    /**
     * Length limits come from INCHK_JMB_PWD_DIGIT_MIN and INCHK_JMB_PWD_DIGIT_MAX2. The character
     * set is the wider one in isValidPasswordChars rather than plain alphanumerics.
     */
    public static boolean isValidJmbPassword(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ6E");
            return false;
        } else if (!hasByteLengthInRange(str, DefinitionStore.getIntItem("INCHK_JMB_PWD_DIGIT_MIN"), DefinitionStore.getIntItem("INCHK_JMB_PWD_DIGIT_MAX2"))) {
            showErrorMessage("KMMZ6F");
            return false;
        } else if (isValidPasswordChars(str)) {
            return true;
        } else {
            showErrorMessage("KMMZ6G");
            return false;
        }
    }

    /**
     * Arguments are yyyymmdd strings: str is the period start, str2 the point date and str3 today,
     * while i and i2 are two point amounts. Dates are compared as integers, where adding 10000
     * moves a date one year later. The result is {i, i2} unchanged, {0, i} or {0, 0}. Example with
     * Y as a year: start Y0101, today (Y+3)0515 and point date (Y+2)0601 give an anniversary of
     * (Y+3)0101 and return {0, i}.
     */
    private static int[] resolvePeriodIndexes(String str, String str2, String str3, int i, int i2) {
        // An empty today string is replaced with the server-adjusted date from
        // formatCurrentTime(0).
        if ("".equals(str3)) {
            str3 = formatCurrentTime(0);
        }
        int[] iArr = new int[2];
        // Within the first year after the start, nothing is adjusted.
        if (isNumericLess(str3, Integer.toString(Integer.parseInt(str) + 10000))) {
            iArr[0] = i;
            iArr[1] = i2;
            return iArr;
        }
        // Finds the latest anniversary of the start on or before today: today's year with the
        // start's month and day, stepped back one year when that falls after today.
        String strExtractMonthDay = Integer.toString(parseYear(str3)) + extractMonthDay(str);
        if (isNumericLess(str3, strExtractMonthDay)) {
            strExtractMonthDay = Integer.toString(parseYear(str3) - 1) + extractMonthDay(str);
        }
        // Only an anniversary strictly after the point date can zero an amount; otherwise both
        // amounts are returned as given.
        if (!isNumericLess(strExtractMonthDay, str2) && !strExtractMonthDay.equals(str2)) {
            if (strExtractMonthDay.equals(str)) {
                iArr[0] = i;
                iArr[1] = i2;
                return iArr;
            }
            // When the point date is later than one year before today and lies before the
            // anniversary, which itself is on or before today, the first amount becomes 0 and the
            // second takes i.
            if (isNumericLess(Integer.toString(parseYear(str3) - 1) + extractMonthDay(str3), str2)
                    && (isNumericLess(strExtractMonthDay, str3) || strExtractMonthDay.equals(str3))
                    && (isNumericLess(str2, strExtractMonthDay) || str2.equals(strExtractMonthDay))) {
                iArr[0] = 0;
                iArr[1] = i;
                return iArr;
            }
            // Otherwise the dates are compared with the anniversary one year earlier. If both the
            // point date and the start precede it, both amounts become 0. If both precede only the
            // latest anniversary, the first becomes 0 and the second takes i.
            String strExtractMonthDay2 = Integer.toString(parseYear(strExtractMonthDay) - 1) + extractMonthDay(strExtractMonthDay);
            if (isNumericLess(str2, strExtractMonthDay2) && isNumericLess(str, strExtractMonthDay2)) {
                iArr[0] = 0;
                iArr[1] = 0;
                return iArr;
            } else if (isNumericLess(str2, strExtractMonthDay) && isNumericLess(str, strExtractMonthDay)) {
                iArr[0] = 0;
                iArr[1] = i;
                return iArr;
            } else {
                iArr[0] = i;
                iArr[1] = i2;
                return iArr;
            }
        }
        iArr[0] = i;
        iArr[1] = i2;
        return iArr;
    }

    /**
     * Allows ASCII letters, digits and only the listed symbols. Space, '*', '?', single quote,
     * backquote, '~', '|', '}', backslash and any non-ASCII character make it fail.
     */
    public static boolean isValidPasswordChars(String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < 'a' || ch > 'z') {
                if (ch < 'A' || ch > 'Z') {
                    if (ch < '0' || ch > '9') {
                        if (ch != '!' && ch != '\"' && ch != '#' && ch != '$' && ch != '%' && ch != '&' && ch != '(' && ch != ')' && ch != '+' && ch != ',' && ch != '-' && ch != '.' && ch != '/' && ch != ':' && ch != ';' && ch != '<' && ch != '=' && ch != '>' && ch != '@' && ch != '[' && ch != ']' && ch != '^' && ch != '_' && ch != '{') {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Each of the three parts must be exactly INCHK_KSHPWD_DIGIT_CONST / 3 bytes with integer
     * division: a constant of 12 needs 4 characters per part, and 10 needs 3. Presence and
     * character errors are reported before length, and each uses one message that covers all three
     * parts.
     */
    public static boolean isValidKshPasswords(String part1, String part2, String part3) {
        int partLength = DefinitionStore.getIntItem("INCHK_KSHPWD_DIGIT_CONST") / 3;
        if (!hasContent(part1) || !hasContent(part2) || !hasContent(part3)) {
            showErrorMessage("KMMZ2H");
            return false;
        } else if (!isAlphanumeric(part1) || !isAlphanumeric(part2) || !isAlphanumeric(part3)) {
            showErrorMessage("KMMZ2J");
            return false;
        } else if (hasByteLength(part1, partLength) && hasByteLength(part2, partLength) && hasByteLength(part3, partLength)) {
            return true;
        } else {
            showErrorMessage("KMMZ2I");
            return false;
        }
    }

    /**
     * Counts MS932 bytes, not characters: "AB" is 2, while two full-width characters are 4.
     */
    private static boolean hasByteLength(String str, int length) {
        return toSjisBytes(str).length == length;
    }

    /**
     * Inclusive at both ends: with min = 1 and max = 20, a 20-byte value passes and a 21-byte value
     * fails.
     */
    private static boolean hasByteLengthInRange(String str, int min, int max) {
        int length = toSjisBytes(str).length;
        return length <= max && length >= min;
    }

    /**
     * Only the first character of each FelicaCardManager status string matters, and a '1' there fails.
     * Suspend is tested before lock, and lock before stop, so only the first set flag is reported.
     * Each string must be non-empty.
     */
    public static boolean checkStatusFlags() {
        String suspendFlag = FelicaCardManager.issueCodeA0;
        String lockFlag = FelicaCardManager.issueCodeB0;
        String stopFlag = FelicaCardManager.issueCodeC0;
        if ("1".equals(suspendFlag.substring(0, 1))) {
            showErrorMessage("KMMZ58");
            return false;
        } else if ("1".equals(lockFlag.substring(0, 1))) {
            showErrorMessage("KMMZ59");
            return false;
        } else if ("1".equals(stopFlag.substring(0, 1))) {
            showErrorMessage("KMMZ60");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The character-set failure and the '@' placement failure show the same message code.
     */
    public static boolean isValidEmail(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ6V");
            return false;
        } else if (!isEmailChars(str)) {
            showErrorMessage("KMMZ6W");
            return false;
        } else if (isValidEmailDomain(str)) {
            return true;
        } else {
            showErrorMessage("KMMZ6W");
            return false;
        }
    }

    /**
     * Allows letters, digits and . @ _ - / + only. There is no rule here on how many '@' there are
     * or where they sit; isValidEmailDomain checks that.
     */
    public static boolean isEmailChars(String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < 'a' || ch > 'z') {
                if (ch < 'A' || ch > 'Z') {
                    if (ch < '0' || ch > '9') {
                        if (ch != '.' && ch != '@' && ch != '_' && ch != '-' && ch != '/' && ch != '+') {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * A limit of 0 in the response always fails. Otherwise FelicaCardManager.balance plus the amount must not
     * exceed REM_VAL_LMT: a balance of 4000 and an amount of 1000 pass with a limit of 5000 and
     * fail with 4999.
     */
    private static boolean isWithinRemainingLimit(int amount) {
        int balance = FelicaCardManager.balance;
        int limit = Integer.parseInt(LoginActivity.getResponseValue("REM_VAL_LMT"));
        return limit != 0 && balance + amount <= limit;
    }

    /**
     * Empty input returns true, so callers test hasContent first. Only ASCII '0' to '9' pass, not
     * full-width digits.
     */
    private static boolean isDigitsOnly(String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Digits are checked before length here, the reverse of isValidAuthCode, which decides which
     * message shows when both rules fail.
     */
    public static boolean isValidWaonNo(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ2E");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ2G");
            return false;
        } else if (hasByteLength(str, DefinitionStore.getIntItem("INCHK_WAONNO_DIGIT_CONST"))) {
            return true;
        } else {
            showErrorMessage("KMMZ2F");
            return false;
        }
    }

    /**
     * Each of the three values must be present, alphanumeric and within the password byte range,
     * checked one value at a time. Then the first value must differ from the second, and the
     * second must equal the third. Every value and rule has its own message.
     */
    public static boolean isValidPasswordChange(String currentPassword, String newPassword, String confirmPassword) {
        if (!hasContent(currentPassword)) {
            showErrorMessage("KMMZ23");
            return false;
        } else if (!isAlphanumeric(currentPassword)) {
            showErrorMessage("KMMZ6O");
            return false;
        } else if (!hasByteLengthInRange(currentPassword, DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MIN"), DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"))) {
            showErrorMessage("KMMZ6P");
            return false;
        } else if (!hasContent(newPassword)) {
            showErrorMessage("KMMZ25");
            return false;
        } else if (!isAlphanumeric(newPassword)) {
            showErrorMessage("KMMZ6Q");
            return false;
        } else if (!hasByteLengthInRange(newPassword, DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MIN"), DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"))) {
            showErrorMessage("KMMZ6R");
            return false;
        } else if (!hasContent(confirmPassword)) {
            showErrorMessage("KMMZ27");
            return false;
        } else if (!isAlphanumeric(confirmPassword)) {
            showErrorMessage("KMMZ6S");
            return false;
        } else if (!hasByteLengthInRange(confirmPassword, DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MIN"), DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"))) {
            showErrorMessage("KMMZ6T");
            return false;
        } else if (currentPassword.equals(newPassword)) {
            showErrorMessage("KMMZ2A");
            return false;
        } else if (newPassword.equals(confirmPassword)) {
            return true;
        } else {
            showErrorMessage("KMMZ29");
            return false;
        }
    }

    /**
     * Checks presence, then ASCII alphanumerics, then the INCHK_PWD_DIGIT_MIN to
     * INCHK_PWD_DIGIT_MAX2 byte range.
     */
    public static boolean isValidPassword(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ0M");
            return false;
        } else if (!isAlphanumeric(str)) {
            showErrorMessage("KMMZ6K");
            return false;
        } else if (hasByteLengthInRange(str, DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MIN"), DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"))) {
            return true;
        } else {
            showErrorMessage("KMMZ6L");
            return false;
        }
    }

    /**
     * If the first value fails, isValidPassword has already shown its message, so this returns
     * false without a second dialog.
     */
    public static boolean isValidPasswordConfirm(String password, String confirmation) {
        if (!isValidPassword(password)) {
            return false;
        }
        if (!hasContent(confirmation)) {
            showErrorMessage("KMMZ0O");
            return false;
        } else if (!isAlphanumeric(confirmation)) {
            showErrorMessage("KMMZ6M");
            return false;
        } else if (!hasByteLengthInRange(confirmation, DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MIN"), DefinitionStore.getIntItem("INCHK_PWD_DIGIT_MAX2"))) {
            showErrorMessage("KMMZ6N");
            return false;
        } else if (password.equals(confirmation)) {
            return true;
        } else {
            showErrorMessage("KMMZ0Q");
            return false;
        }
    }

    /**
     * Only "01" counts as enabled; "00" and any other value give false, and a null
     * FelicaCardManager.statusK throws.
     */
    private static boolean isPointFlagEnabled() {
        String str = FelicaCardManager.statusK;
        if (str.equals("01")) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isValidCreditCharge, the amount is used as entered and not multiplied by 1000, and
     * the byte range is fixed at 1 to 6. After the caller's cap maxAmount, the trade and point flags must
     * both be "01" before the remaining-limit check.
     */
    public static boolean isValidChargeAmount(String str, int maxAmount) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ1D");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ2L");
            return false;
        } else if (!hasNoLeadingZero(str)) {
            showErrorMessage("KMMZ4B");
            return false;
        } else if (!hasByteLengthInRange(str, 1, 6)) {
            showErrorMessage("KMMZ2K");
            return false;
        } else if (Integer.parseInt(str) == 0) {
            showErrorMessage("KMMZ1F");
            return false;
        } else {
            int amount = Integer.parseInt(str);
            if (amount > maxAmount) {
                showErrorMessage("KMMZ39");
                return false;
            } else if (!isTradeFlagEnabled()) {
                showErrorMessage("KMMZ1Y");
                return false;
            } else if (!isPointFlagEnabled()) {
                showErrorMessage("KMMZ1Z");
                return false;
            } else if (isWithinRemainingLimit(amount)) {
                return true;
            } else {
                showErrorMessage("KMMZ1I");
                return false;
            }
        }
    }

    private static boolean isTradeFlagEnabled() {
        String str = FelicaCardManager.statusL;
        if (str.equals("01")) {
            return true;
        }
        return false;
    }

    /**
     * str is parsed first with a fallback of 0, so a non-numeric entry reaches the presence and
     * digit checks instead of throwing here. The value must then be non-zero, at most
     * POINT_GIFT_MAX, at most availablePoints, a multiple of pointUnit and no more than balance. With pointUnit
     * "100", "300" passes and "250" fails. The length failure and the over-available failure share
     * one message code.
     */
    public static boolean isValidExchangePoints(String str, String availablePoints, String pointUnit, int balance) {
        int points;
        try {
            points = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            points = 0;
        }
        if (!hasContent(str)) {
            showErrorMessage("KMMZ50");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ51");
            return false;
        } else if (!hasNoLeadingZero(str)) {
            showErrorMessage("KMMZ4B");
            return false;
        } else if (!hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_POINT_EXCHANGE_MAX"))) {
            showErrorMessage("KMMZ52");
            return false;
        } else if (points == 0) {
            showErrorMessage("KMMZ1F");
            return false;
        } else if (points > DefinitionStore.getIntItem("POINT_GIFT_MAX")) {
            showErrorMessage("KMMZ55");
            return false;
        } else if (Integer.parseInt(availablePoints) < points) {
            showErrorMessage("KMMZ52");
            return false;
        } else if (points % Integer.parseInt(pointUnit) != 0) {
            showErrorMessage("KMMZ53");
            return false;
        } else if (balance - points < 0) {
            showErrorMessage("KMMZ54");
            return false;
        } else {
            return true;
        }
    }

    public static boolean isValidRequired(String str) {
        if (hasContent(str)) {
            return true;
        }
        showErrorMessage("KMMZ6U");
        return false;
    }

    /**
     * Writes two uppercase hex digits per byte after masking it to unsigned: byte -1 becomes "FF"
     * and 10 becomes "0A". An empty array gives "".
     */
    public static String toHexString(byte[] bArr) {
        StringBuffer stringBuffer = new StringBuffer("");
        for (int index = 0; index < bArr.length; index++) {
            int value = bArr[index] & 0xff;
            if (value < 16) {
                stringBuffer.append("0");
            }
            stringBuffer.append(Integer.toString(value, 16).toUpperCase());
        }
        return stringBuffer.toString();
    }

    private static boolean hasContent(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Integer comparison puts yyyymmdd strings in date order; non-numeric input throws
     * NumberFormatException.
     */
    private static boolean isNumericLess(String str, String str2) {
        return Integer.parseInt(str) < Integer.parseInt(str2);
    }

    /**
     * Exact byte length comes from INCHK_SECURITY_DIGIT_CONST and is checked after the digit test.
     */
    public static boolean isValidSecurityCode(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ11");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ13");
            return false;
        } else if (hasByteLength(str, DefinitionStore.getIntItem("INCHK_SECURITY_DIGIT_CONST"))) {
            return true;
        } else {
            showErrorMessage("KMMZ12");
            return false;
        }
    }

    /**
     * Builds yyyymmdd integers for today and the birth date and subtracts them, so integer
     * division by 10000 gives completed years. A birth date of 0516 twenty years before a today of
     * 0515 differs by 199999, which gives 19. Calendar.MONTH is zero-based,
     * hence the +1. Uses the device clock, not the server offset.
     */
    public static boolean isAdultBirthday(String str) {
        Calendar calendar = Calendar.getInstance();
        String year = str.substring(0, 4);
        String month = str.substring(4, 6);
        String day = str.substring(6, 8);
        return ((((calendar.get(Calendar.YEAR) * 10000) + ((calendar.get(Calendar.MONTH) + 1) * 100)) + calendar.get(Calendar.DAY_OF_MONTH)) - (((Integer.parseInt(year) * 10000) + (Integer.parseInt(month) * 100)) + Integer.parseInt(day))) / 10000 >= DefinitionStore.getIntItem("INCHK_AGE_MIN");
    }

    /**
     * True only for a single ideographic space, a single ASCII space, the empty string or the
     * literal text "null". Longer runs of spaces return false, and a null argument throws.
     */
    public static boolean isBlankValue(String str) {
        if (str.equals("\u3000")) {
            return true;
        }
        if (str.equals(" ")) {
            return true;
        }
        if (str.equals("")) {
            return true;
        }
        if (str.equals("null")) {
            return true;
        }
        return false;
    }

    /**
     * Accepts ASCII letters and digits only; empty input returns true.
     */
    private static boolean isAlphanumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if ((ch < 'a' || ch > 'z') && ((ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The minimum is fixed at 10 bytes, and the maximum comes from INCHK_TELNO_DIGIT_MAX.
     * isValidPhoneNumberShort differs only in its minimum of 1.
     */
    public static boolean isValidPhoneNumber(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ0G");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ0I");
            return false;
        } else if (hasByteLengthInRange(str, 10, DefinitionStore.getIntItem("INCHK_TELNO_DIGIT_MAX"))) {
            return true;
        } else {
            showErrorMessage("KMMZ0H");
            return false;
        }
    }

    /**
     * Exact length is checked before the digit test, so a wrong-length value containing letters
     * reports the length message.
     */
    public static boolean isValidAuthCode(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ75");
            return false;
        } else if (!hasByteLength(str, DefinitionStore.getIntItem("INCHK_AUTH_CD_CONST"))) {
            showErrorMessage("KMMZ76");
            return false;
        } else if (isDigitsOnly(str)) {
            return true;
        } else {
            showErrorMessage("KMMZ77");
            return false;
        }
    }

    public static boolean isValidPhoneNumberShort(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ0G");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ0I");
            return false;
        } else if (hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_TELNO_DIGIT_MAX"))) {
            return true;
        } else {
            showErrorMessage("KMMZ0H");
            return false;
        }
    }

    /**
     * The service flag must be "01" first. If autoChargeFlag is not "1", the amounts are skipped and
     * true is returned. Amounts are entered in thousands: each is compared with WAON_BALANCE_MIN or
     * AUTO_CHARGE_MIN divided by 1000, then gets "000" appended, so "2" and "3" become 2000 and
     * 3000. Their sum must fit REM_VAL_LMT, and the second must be strictly below T1_AC_LMT.
     */
    public static boolean isValidAutoChargeSettings(String autoChargeFlag, String thresholdEntry, String chargeEntry) {
        if (!isServiceFlagEnabled()) {
            showErrorMessage("KMMZ36");
            return false;
        } else if (!isEnabledFlag(autoChargeFlag)) {
            return true;
        } else {
            if (!hasContent(thresholdEntry)) {
                showErrorMessage("KMMZ37");
                return false;
            } else if (!isDigitsOnly(thresholdEntry)) {
                showErrorMessage("KMMZ16");
                return false;
            } else if (!hasNoLeadingZero(thresholdEntry)) {
                showErrorMessage("KMMZ4B");
                return false;
            } else if (!hasByteLengthInRange(thresholdEntry, 1, DefinitionStore.getIntItem("INCHK_ACJUDGEAMOUNT_MAX"))) {
                showErrorMessage("KMMZ15");
                return false;
            } else if (DefinitionStore.getIntItem("WAON_BALANCE_MIN") / 1000 > Integer.parseInt(thresholdEntry) || Integer.parseInt(thresholdEntry) == 0) {
                showErrorMessage("KMMZ14");
                return false;
            } else if (!hasContent(chargeEntry)) {
                showErrorMessage("KMMZ38");
                return false;
            } else if (!isDigitsOnly(chargeEntry)) {
                showErrorMessage("KMMZ19");
                return false;
            } else if (!hasNoLeadingZero(chargeEntry)) {
                showErrorMessage("KMMZ4B");
                return false;
            } else if (!hasByteLengthInRange(chargeEntry, 1, DefinitionStore.getIntItem("INCHK_ACAMOUNT_DIGIT_MAX"))) {
                showErrorMessage("KMMZ18");
                return false;
            } else if (DefinitionStore.getIntItem("AUTO_CHARGE_MIN") / 1000 > Integer.parseInt(chargeEntry) || Integer.parseInt(chargeEntry) == 0) {
                showErrorMessage("KMMZ17");
                return false;
            } else {
                // Appending "000" multiplies the entry by 1000, so "12" becomes 12000.
                int thresholdAmount = Integer.parseInt(thresholdEntry + "000");
                int chargeAmount = Integer.parseInt(chargeEntry + "000");
                if (!fitsRemainingLimit(thresholdAmount, chargeAmount)) {
                    showErrorMessage("KMMZ1B");
                    return false;
                } else if (isBelowAcLimit(chargeAmount)) {
                    return true;
                } else {
                    showErrorMessage("KMMZ1C");
                    return false;
                }
            }
        }
    }

    /**
     * Both parts must be present, and the two together must be digits only. Each part must be
     * exactly INCHK_YUKO_DIGIT_CONST / 2 bytes, so a constant of 4 means two digits each.
     */
    public static boolean isValidExpiryDate(String str, String str2) {
        if (!hasContent(str) || !hasContent(str2)) {
            showErrorMessage("KMMZ0Y");
            return false;
        } else if (!isDigitsOnly(str + str2)) {
            showErrorMessage("KMMZ10");
            return false;
        } else if (hasByteLength(str, DefinitionStore.getIntItem("INCHK_YUKO_DIGIT_CONST") / 2) && hasByteLength(str2, DefinitionStore.getIntItem("INCHK_YUKO_DIGIT_CONST") / 2)) {
            return true;
        } else {
            showErrorMessage("KMMZ0Z");
            return false;
        }
    }

    private static boolean isServiceFlagEnabled() {
        String str = FelicaCardManager.cardSubcodeO;
        if (str.equals("01")) {
            return true;
        }
        return false;
    }

    /**
     * iArr[0] is added to FelicaCardManager.balance and checked against REM_VAL_LMT. The other four values
     * are summed and compared with a fixed 8000000 cap. The arrays need at least three and two
     * elements.
     */
    public static boolean isWithinLimits(int[] iArr, int[] iArr2) {
        if (FelicaCardManager.balance + iArr[0] > Integer.parseInt(LoginActivity.getResponseValue("REM_VAL_LMT"))) {
            showErrorMessage("KMMZ40");
            return false;
        } else if (iArr[1] + iArr[2] + iArr2[0] + iArr2[1] <= 8000000) {
            return true;
        } else {
            showErrorMessage("KMMZ1P");
            return false;
        }
    }

    /**
     * Strict comparison: an amount equal to T1_AC_LMT fails.
     */
    private static boolean isBelowAcLimit(int amount) {
        return amount < DefinitionStore.getIntItem("T1_AC_LMT");
    }

    // Double-byte Shift_JIS kanji, kana and a few marks, or single-byte ASCII letters.
    private static boolean isValidKanjiChars(String str) {
        for (int i = 0; i < str.length(); i++) {
            byte[] sjisBytes = toSjisBytes(str.substring(i, i + 1));
            // Double-byte characters are tested against several inclusive ranges of the combined
            // code plus four single codes; anything else fails.
            if (sjisBytes.length == 2) {
                int charCode = (sjisBytes[0] & 0xff) * 256 + (sjisBytes[1] & 0xff);
                if ((charCode < 34975 || charCode > 39026) && ((charCode < 39071 || charCode > 40956) && ((charCode < 57408 || charCode > 60068) && ((charCode < 33439 || charCode > 33522) && ((charCode < 33600 || charCode > 33686) && charCode != 33112 && charCode != 33115 && charCode != 33116 && charCode != 33148))))) {
                    return false;
                }
            } else {
                // A character that encodes to neither one nor two bytes fails.
                if (sjisBytes.length != 1) {
                    return false;
                }
                int charCode = sjisBytes[0] & 0xff;
                // Single-byte characters pass only as ASCII letters, so digits, spaces and
                // half-width kana are rejected.
                if ((charCode < 65 || charCode > 90) && (charCode < 97 || charCode > 122)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only "1" is enabled; "0" and any other value give false, and null throws.
     */
    public static boolean isEnabledFlag(String str) {
        if (str.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * "0" and "" pass, while "05" fails. Callers rely on a later zero check to reject a lone "0".
     */
    private static boolean hasNoLeadingZero(String str) {
        return str.length() <= 1 || !str.substring(0, 1).equals("0");
    }

    /**
     * Compares the sum of the two amounts with REM_VAL_LMT without adding FelicaCardManager.balance, unlike
     * isWithinRemainingLimit.
     */
    private static boolean fitsRemainingLimit(int thresholdAmount, int chargeAmount) {
        return thresholdAmount + chargeAmount <= Integer.parseInt(LoginActivity.getResponseValue("REM_VAL_LMT"));
    }

    public static void resetStatus() {
        status = "";
    }

    public static boolean isValidEmailDomain(String str) {
        int length = str.length();
        int atIndex = str.indexOf('@');
        if (atIndex <= 0) {
            return false;
        }
        int afterAt = atIndex + 1;
        if (str.indexOf('@', afterAt) != -1) {
            return false;
        }
        return length != afterAt;
    }

    /**
     * Always returns a new array. A null on either side yields a copy of the other, and two nulls
     * throw. concatAllBytes relies on the null case to seed its result.
     */
    public static byte[] concatBytes(byte[] first, byte[] second) {
        if (first == null) {
            byte[] copy = new byte[second.length];
            System.arraycopy(second, 0, copy, 0, second.length);
            return copy;
        } else if (second == null) {
            byte[] copy = new byte[first.length];
            System.arraycopy(first, 0, copy, 0, first.length);
            return copy;
        } else {
            byte[] result = new byte[first.length + second.length];
            System.arraycopy(first, 0, result, 0, first.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }
    }

    /**
     * Length and digit checks come first, and the date parts assume the configured length is at
     * least 8 (yyyymmdd). Months outside 1 to 12 and days beyond the month's length share one
     * message. A separate message covers dates before the start year's first of January and dates
     * not before now.
     */
    public static boolean isValidBirthday(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ0B");
            return false;
        } else if (!hasByteLength(str, DefinitionStore.getIntItem("INCHK_BIRTHDAY_DIGIT_CONST"))) {
            showErrorMessage("KMMZ0C");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ0D");
            return false;
        } else {
            Calendar calendar = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            int year = Integer.parseInt(str.substring(0, 4));
            int month = Integer.parseInt(str.substring(4, 6));
            int day = Integer.parseInt(str.substring(6, 8));
            if (month < 1 || month > 12) {
                showErrorMessage("KMMZ0F");
                return false;
            }
            int daysInMonth = (month != 4 && month != 6 && month != 9 && month != 11) ? 31 : 30;
            if (month == 2) {
                // Leap rule: years not divisible by 4 get 28 days, centuries not divisible by 400
                // get 28, and the rest get 29. So 1900 gives 28 and 2000 gives 29.
                daysInMonth = (year % 4 > 0 || (year % 100 <= 0 && year % 400 > 0)) ? 28 : 29;
            }
            if (day < 1 || day > daysInMonth) {
                showErrorMessage("KMMZ0F");
                return false;
            }
            // calendar2 keeps the current time of day and is created after calendar, so a birth
            // date of today is never before it and is rejected.
            calendar2.set(Calendar.YEAR, year);
            calendar2.set(Calendar.MONTH, month - 1);
            calendar2.set(Calendar.DAY_OF_MONTH, day);
            // The lower bound is INCHK_BIRTHDAY_STARTYEAR as a yyyymmdd integer for its first of
            // January; a start year of 1900 gives 19000101.
            if (((year * 10000) + (month * 100) + day < (DefinitionStore.getIntItem("INCHK_BIRTHDAY_STARTYEAR") * 10000) + 101) || !calendar2.before(calendar)) {
                showErrorMessage("KMMZ0E");
                return false;
            }
            return true;
        }
    }

    /**
     * Folds the arrays left to right through concatBytes, copying the growing result at each step.
     * An empty outer array returns null, and a single element returns a copy of it.
     */
    public static byte[] concatAllBytes(byte[][] arrays) {
        int i = 0;
        byte[] result = null;
        while (i < arrays.length) {
            result = concatBytes(result, arrays[i]);
            i++;
        }
        return result;
    }

    /**
     * Requires a digits-only member number (null throws, empty passes), a member flag of "01" and
     * an active flag of "01". The online flag may be "01". It may also be "00", provided the
     * online status is "00" whenever a start date exists. Any other online flag fails.
     */
    public static boolean areAllFlagsValid() {
        if (!isDigitsOnly(FelicaCardManager.cardId)) {
            return false;
        }
        if (!"01".equals(FelicaCardManager.statusG)) {
            return false;
        }
        if (!"01".equals(FelicaCardManager.cardStatusJ)) {
            if (!"00".equals(FelicaCardManager.cardStatusJ)) {
                return false;
            }
            if (FelicaCardManager.issueDate != null && !"00".equals(FelicaCardManager.statusH)) {
                return false;
            }
        }
        return "01".equals(FelicaCardManager.issueFlagF);
    }

    /**
     * Upper-cases the input, encodes it as MS932, hashes it with SHA-1 and returns 40 lowercase
     * hex digits. Any exception, including one from a null argument, yields null.
     */
    public static String sha1Hex(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            return toHexString(messageDigest.digest(toSjisBytes(str.toUpperCase()))).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * App.DEBUG forces true. Otherwise the online status and online flag must both be "01", and a
     * start date must be set.
     */
    public static boolean isOnlineEnabled() {
        if (App.DEBUG) {
            return true;
        }
        return !FelicaCardManager.statusH.equals("01") ? false : FelicaCardManager.cardStatusJ.equals("01") && FelicaCardManager.issueDate != null;
    }

    /**
     * The period start is the first of the month after FelicaCardManager.issueDate, or after the device's
     * current date when none is set, and the point date falls back to that start. Today comes from
     * formatCurrentTime(0) and so includes the server offset, while the fallback start uses the
     * device clock.
     */
    public static int[] computeCurrentPeriod() {
        String str;
        if (FelicaCardManager.issueDate == null) {
            str = formatFirstOfNextMonth(new Date());
        } else {
            str = formatFirstOfNextMonth(FelicaCardManager.issueDate);
        }
        String strFormatYyyymmdd = FelicaCardManager.expiryDate == null ? str : formatYyyymmdd(FelicaCardManager.expiryDate);
        return resolvePeriodIndexes(str, strFormatYyyymmdd, formatCurrentTime(0), FelicaCardManager.limitR, FelicaCardManager.limitS);
    }

    /**
     * Amounts are entered in thousands: "5" becomes 5000 by appending "000" before the T1_CHRG_LMT
     * and remaining-limit checks. The credit flag must be "01" before any amount comparison.
     */
    public static boolean isValidCreditCharge(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ1D");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ1G");
            return false;
        } else if (!hasNoLeadingZero(str)) {
            showErrorMessage("KMMZ4B");
            return false;
        } else if (!hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_CREDITCHARGE_DIGIT_MAX"))) {
            showErrorMessage("KMMZ1E");
            return false;
        } else if (Integer.parseInt(str) == 0) {
            showErrorMessage("KMMZ1F");
            return false;
        } else if (!isCreditEnabled()) {
            showErrorMessage("KMMZ1H");
            return false;
        } else {
            // Scaling happens only after the zero and length checks, so the string is known to be
            // non-empty digits without a leading zero.
            int amount = Integer.parseInt(str + "000");
            if (amount > Integer.parseInt(LoginActivity.getResponseValue("T1_CHRG_LMT"))) {
                showErrorMessage("KMMZ1J");
                return false;
            } else if (isWithinRemainingLimit(amount)) {
                return true;
            } else {
                showErrorMessage("KMMZ1I");
                return false;
            }
        }
    }

    /**
     * Turns the first date into the first of its next month and passes the second as given, with
     * null passed through for either. Today is the server-adjusted date.
     */
    public static int[] computePeriodRange(Date date, Date date2, int i, int i2) {
        return new DateRangeSplitter().splitPeriod(date == null ? null : new CalendarDate(formatFirstOfNextMonth(date)), date2 == null ? null : new CalendarDate(date2), new CalendarDate(formatCurrentTime(0)), i, i2);
    }

    public static boolean isCreditEnabled() {
        String str = FelicaCardManager.statusM;
        if (str.equals("01")) {
            return true;
        }
        return false;
    }

    /**
     * Shows the message with dialog type 16 and then calls App.exitApp.
     */
    public static void showErrorAndExit(String str) {
        new MessageDialog(16, str).execute();
        App.exitApp();
    }

    public static boolean isValidCreditNo(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ0V");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ0W");
            return false;
        } else if (hasByteLength(str, DefinitionStore.getIntItem("INCHK_CREDITNO_DIGIT_CONST"))) {
            return true;
        } else {
            showErrorMessage("KMMZ0X");
            return false;
        }
    }

    /**
     * Looks up the text under "MSG_" plus the code and appends the code in parentheses, so code
     * KMMZ01 shows as its text followed by "(KMMZ01)". Every validator reports through here with
     * dialog type 10.
     */
    public static void showErrorMessage(String code) {
        String message = DefinitionStore.getAppItemString("MSG_" + code).concat("(").concat(code).concat(")");
        new MessageDialog(10, message).execute();
    }

    /**
     * The threshold of 100 is fixed; non-numeric input throws.
     */
    public static boolean isValidMinimumPoint(String str) {
        if (Integer.parseInt(str) >= 100) {
            return true;
        }
        showErrorMessage("KMMZ1Q");
        return false;
    }

    /**
     * MS932 is the Windows variant of Shift_JIS. If the platform lacks it, the default charset is
     * used, and all byte counts then follow that charset.
     */
    public static byte[] toSjisBytes(String str) {
        try {
            return str.getBytes("MS932");
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

    /**
     * Only the exact string "0" fails; "00" and the empty string pass.
     */
    public static boolean isNonZero(String str) {
        if (!"0".equals(str)) {
            return true;
        }
        showErrorMessage("KMMZ1Q");
        return false;
    }

    /**
     * Every mode requires the service code to start with '1', and mode 0 needs nothing more. Modes
     * 1 to 5 compare everything from index 3 onward with a five-character pattern, so the code
     * must be exactly eight characters to match. Any other mode returns false.
     */
    public static boolean isServiceEnabledFor(int mode) {
        String serviceCode = FelicaCardManager.issueCodeW;
        if (!"1".equals(serviceCode.substring(0, 1))) {
            return false;
        }
        if (mode != 0) {
            if (mode == 1) {
                return "00001".equals(serviceCode.substring(3));
            } else if (mode == 2) {
                return "00100".equals(serviceCode.substring(3));
            } else if (mode == 3) {
                return "00011".equals(serviceCode.substring(3));
            } else if (mode == 4) {
                return "00010".equals(serviceCode.substring(3));
            } else if (mode != 5) {
                return false;
            } else {
                return "10011".equals(serviceCode.substring(3));
            }
        }
        return true;
    }

    /**
     * Adds both elements of iArr to the entered value and compares the total with DL_POINT_TOTAL.
     * Unlike isValidPointDownAmount, the entered value is not scaled.
     */
    public static boolean isWithinTotalPoints(String str, int[] iArr) {
        int points = Integer.parseInt(str);
        if (points + iArr[0] + iArr[1] <= DefinitionStore.getIntItem("DL_POINT_TOTAL")) {
            return true;
        }
        showErrorMessage("KMMZ1P");
        return false;
    }

    /**
     * Shows "-" without any transaction unless status is "02". With showAnimation true, a frame animation
     * plays during the transaction and is stopped in the finally block even if the transaction
     * throws. A result of 0 shows dl_enable_point_0 from the last response; any other result shows
     * "-".
     */
    public static void refreshPointBalance(boolean showAnimation) {
        String str = status;
        if (!"02".equals(str)) {
            CampaignBanner.setPointBalance("-");
            return;
        }
        FrameAnimation frameAnimation = null;
        try {
            if (showAnimation) {
                frameAnimation = new FrameAnimation();
                frameAnimation.play(0);
            }
            ConfigHolder configHolder = new ConfigHolder();
            configHolder.setVisible(true);
            configHolder.setLocked(false);
            if (TransactionManager.startSimpleTransaction("32110", configHolder) == 0) {
                CampaignBanner.setPointBalance((String) TransactionManager.getLastResponseData().get("dl_enable_point_0"));
            } else {
                CampaignBanner.setPointBalance("-");
            }
        } finally {
            if (showAnimation && frameAnimation != null) {
                frameAnimation.stopLoop();
            }
        }
    }

    /**
     * Amounts are entered in hundreds: "5" becomes 500 by appending "00". The scaled value must
     * not exceed POINT_DL_MAX, must keep the value plus i and i2 within DL_POINT_TOTAL, and must
     * not exceed str2. Then the trade and point flags must both be "01".
     */
    public static boolean isValidPointDownAmount(String str, int i, int i2, String str2) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ1K");
            return false;
        } else if (!isDigitsOnly(str)) {
            showErrorMessage("KMMZ1N");
            return false;
        } else if (!hasNoLeadingZero(str)) {
            showErrorMessage("KMMZ4B");
            return false;
        } else if (!hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_POINTDOWN_DIGIT_MAX"))) {
            showErrorMessage("KMMZ1L");
            return false;
        } else if (Integer.parseInt(str) == 0) {
            showErrorMessage("KMMZ1M");
            return false;
        } else {
            int iParseInt = Integer.parseInt(str + "00");
            if (iParseInt > DefinitionStore.getIntItem("POINT_DL_MAX")) {
                showErrorMessage("KMMZ1R");
                return false;
            } else if (iParseInt + i + i2 > DefinitionStore.getIntItem("DL_POINT_TOTAL")) {
                showErrorMessage("KMMZ1P");
                return false;
            } else if (iParseInt > Integer.parseInt(str2)) {
                showErrorMessage("KMMZ1O");
                return false;
            } else if (!isTradeFlagEnabled()) {
                showErrorMessage("KMMZ1Y");
                return false;
            } else if (isPointFlagEnabled()) {
                return true;
            } else {
                showErrorMessage("KMMZ1Z");
                return false;
            }
        }
    }

    /**
     * Returns null if either date is null. Both results start from a clone of the first date moved
     * to day 1, shifted by addField(2, 1) and given the second date's year, so the first date
     * itself is never modified.
     */
    public static CalendarDate[] computeMonthRanges(CalendarDate calendarDate, CalendarDate calendarDate2) {
        if (calendarDate == null || calendarDate2 == null) {
            return null;
        }
        CalendarDate calendarDate3 = (CalendarDate) calendarDate.clone();
        calendarDate3.setDayOfMonth(1);
        calendarDate3.addField(2, 1);
        calendarDate3.setYear(calendarDate2.getYear());
        CalendarDate[] calendarDateArr = {(CalendarDate) calendarDate3.clone(), (CalendarDate) calendarDate3.clone()};
        // Compares the yyyyMM prefixes of the two dates; when they share a month, both results get
        // one more addField(1, 1).
        if (calendarDate.formatWith("yyyyMMdd").substring(0, 6).equals(calendarDate2.formatWith("yyyyMMdd").substring(0, 6))) {
            calendarDateArr[0].addField(1, 1);
            calendarDateArr[1].addField(1, 1);
        }
        // The branch on month order picks each result's offsets, and both results always end with
        // addField(6, -1).
        if (calendarDate3.getMonth() <= calendarDate2.getMonth()) {
            calendarDateArr[0].addField(1, 2);
            calendarDateArr[0].addField(6, -1);
            calendarDateArr[1].addField(1, 1);
            calendarDateArr[1].addField(6, -1);
        } else {
            calendarDateArr[0].addField(1, 1);
            calendarDateArr[0].addField(6, -1);
            calendarDateArr[1].addField(6, -1);
        }
        return calendarDateArr;
    }

    /**
     * A null or empty list gets one message, and any size other than four gets another.
     */
    public static boolean isValidFourItemList(List list) {
        if (list == null || list.size() == 0) {
            showErrorMessage("KMMZ78");
            return false;
        } else if (list.size() == 4) {
            return true;
        } else {
            showErrorMessage("KMMZ79");
            return false;
        }
    }

    /**
     * Returns characters 4 to 7 of a yyyymmdd string, the mmdd part.
     */
    private static String extractMonthDay(String str) {
        String strSubstring = str.substring(4, 8);
        return strSubstring;
    }

    /**
     * Same test as isPositiveCount with a different message code. Zero and negatives fail with a
     * message; non-numeric input throws.
     */
    public static boolean isPositive(String str) {
        if (Integer.parseInt(str) > 0) {
            return true;
        }
        showErrorMessage("KMMZ61");
        return false;
    }

    /**
     * Returns the first of the month after date as yyyymm01, rolling December into January of the
     * next year. Calendar months are zero-based, so i2 + 2 is the next month's number: August
     * gives i2 = 7 and "09", and October gives "11".
     */
    private static String formatFirstOfNextMonth(Date date) {
        String str;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int i = calendar.get(1);
        int i2 = calendar.get(2);
        int i3 = i2 + 1;
        String strValueOf = Integer.toString(i);
        Integer.toString(i3);
        if (i3 == 12) {
            strValueOf = Integer.toString(i + 1);
            str = "01";
        } else if (i3 >= 9 && i3 <= 11) {
            str = Integer.toString(i2 + 2);
        } else {
            str = "0" + Integer.toString(i2 + 2);
        }
        return strValueOf + str + "01";
    }

    public static boolean isPositiveCount(String str) {
        if (Integer.parseInt(str) > 0) {
            return true;
        }
        showErrorMessage("KMMZ62");
        return false;
    }

    /**
     * Sends the trade auth code in transaction "29110". On result 0 it builds six strings: the
     * code, then trade_val, charge_val, trade_aft_rem_val, trade_type and order_no from the last
     * response. Trade types 01, 07 and 08 open one screen, type 10 opens another, and other types
     * open nothing.
     */
    public static void showTradeResult(String str) {
        ConfigHolder configHolder = new ConfigHolder();
        configHolder.putValue("trade_auth_code", str);
        configHolder.setCount(0);
        configHolder.setVisible(true);
        configHolder.setLocked(true);
        int result = TransactionManager.startSimpleTransaction("29110", configHolder);
        if (result == 0) {
            Hashtable lastResponseData = TransactionManager.getLastResponseData();
            String[] tradeValues = {str, ((String) lastResponseData.get("trade_val")).toString(), ((String) lastResponseData.get("charge_val")).toString(), ((String) lastResponseData.get("trade_aft_rem_val")).toString(), ((String) lastResponseData.get("trade_type")).toString(), ((String) lastResponseData.get("order_no")).toString()};
            if (tradeValues[4].equals("01") || tradeValues[4].equals("07") || tradeValues[4].equals("08")) {
                new WaonTradeScreen("KNG001", tradeValues).execute();
            } else if (tradeValues[4].equals("10")) {
                new WaonTradeScreen("KNG101", tradeValues).execute();
            }
        } else if (result == -3) {
            String[] tradeValues = new String[6];
            tradeValues[0] = str;
            new WaonTradeScreen("KMGZ19", tradeValues).execute();
        }
    }

    /**
     * The entry must be at least one DL_ENABLE_VALUE_UNIT, compared without scaling.
     */
    public static boolean isAboveDlUnit(String str) {
        if (Integer.parseInt(str) >= DefinitionStore.getIntItem("DL_ENABLE_VALUE_UNIT")) {
            return true;
        }
        showErrorMessage("KMMZ6A");
        return false;
    }

    /**
     * Zero-pads month and day to two digits, so the seventh day of the third month of year Y gives
     * "Y0307"; the year is not padded.
     */
    private static String formatYyyymmdd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int i = calendar.get(1);
        int i2 = calendar.get(2) + 1;
        int i3 = calendar.get(5);
        String strValueOf = Integer.toString(i);
        String strValueOf2 = i2 < 10 ? "0" + Integer.toString(i2) : Integer.toString(i2);
        return strValueOf + strValueOf2 + (i3 < 10 ? "0" + Integer.toString(i3) : Integer.toString(i3));
    }

    /**
     * Same checks as isValidKanaName, with the short-name byte limit and message codes.
     */
    public static boolean isValidKanaShortName(String str) {
        if (!hasContent(str)) {
            showErrorMessage("KMMZ03");
            return false;
        } else if (!hasByteLengthInRange(str, 1, DefinitionStore.getIntItem("INCHK_KANASNAME_DIGIT_MAX"))) {
            showErrorMessage("KMMZ09");
            return false;
        } else if (isKatakanaOnly(str)) {
            return true;
        } else {
            showErrorMessage("KMMZ0T");
            return false;
        }
    }

    /**
     * Mode 0 gives yyyyMMdd, mode 1 gives yyyyMMddHHmmss, and any other mode gives HH:mm:ss.SSS.
     * All modes use the device clock plus serverTimeOffset. Calendar fields 11 to 14 are
     * HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
     */
    public static String formatCurrentTime(int i) {
        long jCurrentTimeMillis = System.currentTimeMillis() + serverTimeOffset;
        Date date = new Date(jCurrentTimeMillis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int i2 = calendar.get(1);
        int i3 = calendar.get(2) + 1;
        int i4 = calendar.get(5);
        int i5 = calendar.get(11);
        int i6 = calendar.get(12);
        int i7 = calendar.get(13);
        int i8 = calendar.get(14);
        StringBuffer stringBuffer = new StringBuffer();
        if (i == 0) {
            stringBuffer.append(padNumber(i2, 4));
            stringBuffer.append(padNumber(i3, 2));
            stringBuffer.append(padNumber(i4, 2));
        } else if (i == 1) {
            stringBuffer.append(padNumber(i2, 4));
            stringBuffer.append(padNumber(i3, 2));
            stringBuffer.append(padNumber(i4, 2));
            stringBuffer.append(padNumber(i5, 2));
            stringBuffer.append(padNumber(i6, 2));
            stringBuffer.append(padNumber(i7, 2));
        } else {
            stringBuffer.append(padNumber(i5, 2));
            stringBuffer.append(":");
            stringBuffer.append(padNumber(i6, 2));
            stringBuffer.append(":");
            stringBuffer.append(padNumber(i7, 2));
            stringBuffer.append(".");
            stringBuffer.append(padNumber(i8, 3));
        }
        return stringBuffer.toString();
    }
}
