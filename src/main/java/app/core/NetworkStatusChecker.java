/*
 * Checks the card's state through FelicaCardManager's static fields and calls. checkStatus always
 * releases Felica in its finally block.
 */
package app.core;

import android.content.Context;

public class NetworkStatusChecker {
    /**
     * Returns true only when none of the four issue codes starts with "1"; a null code counts as
     * not matching. For example, W="20", A0=null, B0="15" returns false at B0.
     */
    private boolean isBlocked() {
        String codeW = FelicaCardManager.issueCodeW;
        if(codeW != null && codeW.startsWith("1")) return false;
        String codeA0 = FelicaCardManager.issueCodeA0;
        if(codeA0 != null && codeA0.startsWith("1")) return false;
        String codeB0 = FelicaCardManager.issueCodeB0;
        if(codeB0 != null && codeB0.startsWith("1")) return false;
        String codeC0 = FelicaCardManager.issueCodeC0;
        if(codeC0 != null && codeC0.startsWith("1")) return false;
        return true;
    }

    public int getCheckResult() {

        // Each unmet precondition yields 0. Only when both statuses are "01" and both dates are
        // set are the two values from computeCurrentPeriod summed.
        if(!"01".equals(FelicaCardManager.statusH)) return 0;
        if(!"01".equals(FelicaCardManager.cardStatusJ)) return 0;
        if(FelicaCardManager.issueDate == null) return 0;
        if(FelicaCardManager.expiryDate == null) return 0;
        int[] limit = InputValidator.computeCurrentPeriod();
        return limit[0] + limit[1];
    }

    /**
     * ステータスの確認
     * @return 結果コード
     */
    public int checkStatus(Context context) {
        int result;
        try {
            // A nonzero activation code is returned as is; the finally block still releases
            // Felica.
            result = FelicaCardManager.activateFelica(context);
            if(result != 0) return result;
            result = FelicaCardManager.checkFelicaAvailability();
            // Returns 0 only when availability is 0, all flags are valid and isBlocked is true.
            // Otherwise it falls through to 1.
            if(result == 0) {
                if(InputValidator.areAllFlagsValid()) {
                    if(isBlocked()) {
                        return result;
                    }
                }
                result = 1;
            } else {
                return result;
            }
        } catch (Exception e) {
            // Any exception during the checks yields 1.
            return 1;
        } finally {
            FelicaCardManager.releaseFelica();
        }
        return result;
    }
}
