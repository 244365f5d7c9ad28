/*
 * Decides a widget status code from card state and a server point inquiry, throttled by dates in
 * the DefinitionStore work area. runWidgetCheck and runTouchCheck store the Context in a field
 * that every private helper reads, activate Felica, check the card, and release Felica in finally.
 * The work area holds a 1-character notice flag plus 14-character success and fail dates, where
 * "00000000000000" means unset. Codes: 1 or 2 follow the notice flag or point thresholds, 3 means
 * a transaction was busy, and 4 means Felica or card failure.
 */
package app.core;

import android.content.Context;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import waon.app.WidgetApp;

public class WidgetAccessChecker {
    /**
     * Set by the public entry methods and read by every helper that touches the work area.
     */
    private Context context = null;

    private boolean shouldSkip(String key) {
        // The key argument is ignored; only the busy flag decides.
        if (TransactionManager.busy) {
            return true;
        }
        return false;
    }

    private boolean isNoticeEnabled() {
        return "1".equals(DefinitionStore.readWorkArea(context, "CNT_WAON_NOTICE_FLG"));
    }

    private boolean isAccessExpired(String key) throws ParseException {
        String today = InputValidator.formatCurrentTime(1);
        String lastAccess;
        int thresholdDays;
        // The success key pairs the success date with successTermSeconds; any other key uses the
        // fail date with failTermSeconds.
        if ("CHK_ACCSESS_SUCCESS_DATE".equals(key)) {
            lastAccess = DefinitionStore.readWorkArea(context, "CNT_ACCSESS_SUCCESS_DATE");
            thresholdDays = WidgetApp.successTermSeconds;
        } else {
            lastAccess = DefinitionStore.readWorkArea(context, "CNT_ACCSESS_FAIL_DATE");
            thresholdDays = WidgetApp.failTermSeconds;
        }
        long elapsed = WidgetApp.getTimeDifference(today, lastAccess);
        // The term is multiplied by 86400000 as a long, so it cannot overflow int. A term of 3
        // gives 259200000.
        return elapsed > thresholdDays * 86400000L;
    }

    private boolean isAccessCheckDue() throws ParseException {
        String failDate = DefinitionStore.readWorkArea(context, "CNT_ACCSESS_FAIL_DATE");
        // With no recorded failure, the success date governs; otherwise the fail date does.
        if ("00000000000000".equals(failDate)) {
            return isAccessExpired("CHK_ACCSESS_SUCCESS_DATE");
        }
        return isAccessExpired("CHK_ACCSESS_FAIL_DATE");
    }

    private boolean markFirstAccess() {
        String successDate = DefinitionStore.readWorkArea(context, "CNT_ACCSESS_SUCCESS_DATE");
        // The first run only records the current time as the success date. Returning true makes
        // runWidgetCheck skip the inquiry.
        if ("00000000000000".equals(successDate)) {
            String now = InputValidator.formatCurrentTime(1);
            DefinitionStore.writeWorkArea(context, "CNT_ACCSESS_SUCCESS_DATE", now, 14);
            return true;
        }
        return false;
    }

    private boolean isLimitReached(int pointAmount) {
        // Reaching pointUnit sets the notice flag, records success and clears the fail date.
        if (pointAmount >= WidgetApp.pointUnit) {
            String now = InputValidator.formatCurrentTime(1);
            saveAccessState("1", now, "00000000000000");
            return true;
        }
        return false;
    }

    private boolean checkThreshold(int pointAmount) {
        String now = InputValidator.formatCurrentTime(1);
        // Both branches record success and clear the fail date; only the notice flag differs. With
        // a valueUnit of 100, 150 stores "1" and returns true, while 50 stores "0" and returns
        // false.
        if (pointAmount >= WidgetApp.valueUnit) {
            saveAccessState("1", now, "00000000000000");
            return true;
        }
        saveAccessState("0", now, "00000000000000");
        return false;
    }

    private Map fetchDisplayPoints() throws Exception {
        Map result = new HashMap();
        // A nonzero request code is raised as an exception. Missing or non-numeric point values
        // also throw, so the callers' catch blocks handle all three.
        int retcode = TransactionManager.sendBasicRequest("32110", new ConfigHolder());
        if (retcode != 0) {
            throw new Exception("connect error iRetcd = " + retcode);
        }
        Hashtable response = TransactionManager.getLastResponseData();
        String point0 = ((String)response.get("dl_enable_point_0")).toString();
        String point1 = ((String)response.get("dl_enable_point_1")).toString();
        result.put("dl_enable_point_0", Integer.valueOf(point0));
        result.put("dl_enable_point_1", Integer.valueOf(point1));
        return result;
    }

    private int resolveStatus(String key, boolean noticeEnabled, int cardType) throws Exception {
        if (shouldSkip(key)) {
            // Returns 3 without contacting the server while another transaction is running.
            return 3;
        }
        Map points = fetchDisplayPoints();
        // For file type "02", dl_enable_point_0 is checked first and can settle the result as 1.
        if ("02".equals(WidgetApp.fileType)) {
            int pointAmount = (Integer)points.get("dl_enable_point_0");
            if (isLimitReached(pointAmount)) {
                return 1;
            }
        }
        int value = (Integer)points.get("dl_enable_point_1");
        if (!checkThreshold(value)) {
            return 2;
        }
        return 1;
    }

    private void saveAccessState(String noticeFlg, String successDate, String failDate) {
        // Writes with lengths 1, 14 and 14, matching the flag and the two timestamps.
        DefinitionStore.writeWorkArea(context, "CNT_WAON_NOTICE_FLG", noticeFlg, 1);
        DefinitionStore.writeWorkArea(context, "CNT_ACCSESS_SUCCESS_DATE", successDate, 14);
        DefinitionStore.writeWorkArea(context, "CNT_ACCSESS_FAIL_DATE", failDate, 14);
    }

    /**
     * ウィジェット確認
     * @return 結果コード
     */
    public int runWidgetCheck(Context context) {
        // Starts at 4 so an exception before activation returns 4.
        int retcode = 4;
        this.context = context;
        try {
            retcode = FelicaCardManager.activateFelica(context);
            if(retcode != 0) return 4;
            retcode = FelicaCardManager.checkCardStatus();
            if(retcode == 0) {

                boolean noticeEnabled = isNoticeEnabled();
                retcode = noticeEnabled ? 1 : 2;
                // First access returns the notice-based code (1 or 2) without any inquiry.
                if(markFirstAccess()) {
                    return retcode;
                }
                // When the check is not due, the notice-based code is returned unchanged.
                if(isAccessCheckDue()) {
                    retcode = resolveStatus("WidgetCenterInquiry$hasVPForCalendar", noticeEnabled, retcode);
                    // A busy skip is recorded as a failure, so isAccessCheckDue next measures from
                    // the fail date.
                    if(retcode == 3) {
                        String failDate = InputValidator.formatCurrentTime(1);
                        DefinitionStore.writeWorkArea(context, "CNT_ACCSESS_FAIL_DATE", failDate, 14);
                    }
                }
                return retcode;
            }
            return 4;
        } catch (Exception e) {
            // 失敗日時を記録し、その時点の結果コードを返す
            try {
                // If fetchDisplayPoints throws, retcode still holds the notice-based 1 or 2, which
                // is returned after the fail date is stored.
                String failDate = InputValidator.formatCurrentTime(1);
                DefinitionStore.writeWorkArea(context, "CNT_ACCSESS_FAIL_DATE", failDate, 14);
            } catch (Exception e1) {
            }
            return retcode;
        } finally {
            FelicaCardManager.releaseFelica();
        }
    }

    /**
     * ウィジェット確認
     * @return 結果コード
     */
    public int runTouchCheck(Context context) {
        int retcode = 4;
        this.context = context;
        try {
            retcode = FelicaCardManager.activateFelica(context);
            if(retcode != 0) return 4;
            retcode = FelicaCardManager.checkCardStatus();
            if(retcode != 0) return 4;
            boolean noticeEnabled = isNoticeEnabled();
            // The server is queried only when notices are off; with notices on the method falls
            // through to 4.
            if(!noticeEnabled) {
                retcode = resolveStatus("WidgetCenterInquiry$hasVPForTouch", noticeEnabled, retcode);
                return retcode;
            }
        } catch (Exception e) {
            // Unlike runWidgetCheck, no fail date is recorded here.
            return 4;
        } finally {
            FelicaCardManager.releaseFelica();
        }
        return 4;
    }

}
