/*
 * Drives a WAON purchase or cancellation flow as a sequence of screens chosen by a screen code. A
 * confirm screen (KNG001 or KNG101) shows the order number, balance and amounts, and its confirm
 * button logs in and starts a server transaction. On success it opens the matching result screen
 * (KNG002 or KNG102), which queries card status and shows the new balance. The six trade values
 * live in a static array shared by all instances, so result screens built with null params show
 * what the confirm screen stored and its handler updated. onIdle sends each button press to the
 * handler for the current screen code.
 */
package app.auth;

import java.util.Hashtable;

public class WaonTradeScreen extends app.core.DisplayScreen {
    /**
     * Slots: 0 is the auth code sent to the server, 1 the amount, 2 the auto-charge amount, 3 the
     * balance after the trade, 4 the trade type and 5 the order number. It is static, so it
     * outlives the screen that filled it.
     */
    private static String[] tradeParams;
    
    public WaonTradeScreen(String screenCode, String[] params) {
        super(screenCode);
        screen = screenCode;
        
        // WAON purchase screen - confirm and create transaction
        if(screen == "KNG001") {
            // The header image code is left in MessageDialog.pendingCode, so dialogs opened during
            // this flow draw the same header that buildPurchaseDisplay draws; MessageDialog.reset
            // clears it.
            app.core.MessageDialog.pendingCode = "KDFBZ8";
            // Only the first six entries are copied, so params must hold at least six; the new
            // array replaces any values left from an earlier flow.
            tradeParams = new String[6];
            for(int i=0;i<6;i++) {
                tradeParams[i]=params[i];
            }
            buildPurchaseDisplay();
        }
        
        // WAON cancellation screen
        if(screen == "KNG101") {
            app.core.MessageDialog.pendingCode = "KDFBZ9";
            tradeParams = new String[6];
            for(int i=0;i<6;i++) {
                tradeParams[i]=params[i];
            }
            buildCancelConfirm();
        }

        // WAON purchase - transaction result screen
        if (screen == "KNG002") {
            // Built with null params, so it depends on tradeParams having been set by an earlier
            // KNG001 screen and updated by its handler.
            buildPaymentResult();
        }
        
        // WAON cancellation - transaction result screen
        if (screen == "KNG102") {
            buildCancelResult();
        }
        
        if (screen == "KMGZ19") {
            tradeParams = new String[6];
            for (int i = 0; i < 6; i++) {
                tradeParams[i] = params[i];
            }
            buildIntroDisplay();
        }
    }
    
    private void buildIntroDisplay() {
        int yPos = 0;
        yPos += addPicture("KDFSF2", 0, yPos);
        yPos += 25;
        // Button 1 is the confirm button and gets focus; button 0 is the footer button, which
        // every handler here treats as leaving the screen.
        addHalfButton(1, "KDFCZ9", "KDFCZA", "", getAvailableWidthDp() / 2, yPos);
        
        addFooterButton(0, "KDFM00", "KDFM01", "");
        focusId = 1;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }
    
    private void handleIntroResult(int buttonId) {
        if (buttonId == 0) {
            requestExit();
        }
        if (buttonId == 1) {
            app.core.InputValidator.showTradeResult(tradeParams[0]);
        }
    }
    
    private void buildPurchaseDisplay() {
        String balanceText = String.valueOf(app.core.FelicaCardManager.balance);
        int topY = 0;
        // Each add call returns the height it used, so topY stacks items from top to bottom; the
        // fixed 25 adds a gap before the button.
        topY += addImageResource("KDFBZ8", 0, topY);
        topY += addPicture("KDFSF0", 0, topY);
        topY += 25;
        topY += addWrappedText("注文番号", 0, topY);
        topY += addWrappedText(tradeParams[5], 0, topY);
        topY += addWrappedText("現在のWAON残高", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(balanceText) + "円", 0, topY);
        topY += addWrappedText("購入金額", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(tradeParams[1]) + "円", 0, topY);
        // Only trade types 07 and 08 add the auto-charge rows; for any other type slot 2 is not
        // shown.
        if (tradeParams[4].equals("07") || tradeParams[4].equals("08")) {
            topY += addWrappedText("ｵｰﾄﾁｬｰｼﾞ", 0, topY);
            topY += addWrappedText(app.core.InputValidator.formatWithCommas(tradeParams[2]) + "円", 0, topY);
        }
        topY += addWrappedText("支払後WAON残高", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(tradeParams[3]) + "円", 0, topY);
        topY += 25;
        addHalfButton(1, "KDFCF0", "KDFCF1", "", getAvailableWidthDp() / 2, topY);
        
        addFooterButton(0, "KDFM00", "KDFM01", "");
        focusId = 1;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }
    
    private void handlePurchaseConfirm(int buttonId) {
        if (buttonId == 0) {
            requestExit();
        }
        if (buttonId == 1) {
            // Login runs first; if the user is still logged out afterwards, the handler returns
            // and the screen stays, with no transaction started.
            new app.core.LoginActivity("KNG001").execute();
            if (!app.core.LoginActivity.isLoggedIn()) {
                return;
            }
            app.core.ConfigHolder holder = new app.core.ConfigHolder();
            // Only the stored auth code is sent; the amounts shown afterwards come back in the
            // response.
            holder.putValue("trade_auth_code", tradeParams[0]);
            holder.setCount(0);
            holder.setVisible(true);
            int processResult = app.core.TransactionManager.startTransaction("27110", holder);
            // 0 means success: slots 1, 2 and 4 are overwritten with the server's values before
            // the result screen reads them, so it shows the amounts charged rather than the ones
            // confirmed. -1 re-reads card status and leaves; any other result does nothing and the
            // confirm screen stays.
            if (processResult == 0) {
                Hashtable transactionResponse = app.core.TransactionManager.getLastResponseData();
                tradeParams[1] = ((String) transactionResponse.get("trade_val"));
                tradeParams[2] = ((String) transactionResponse.get("charge_val"));
                tradeParams[4] = ((String) transactionResponse.get("trade_type"));
                new WaonTradeScreen("KNG002", null).execute();
            } else if (processResult == -1) {
                app.core.FelicaCardManager.queryStatusDefault();
                requestExit();
            }
        }
    }
    
    private void buildPaymentResult() {
        // Status 8001 exits the whole app before any of the result is drawn.
        if(app.core.FelicaCardManager.queryStatusDefault() == 8001)
            waon.app.App.exitApp();

        // The balance after payment is read from FelicaCardManager.balance here, not tradeParams[3], so it
        // reflects the status query above.
        String balanceText = String.valueOf(app.core.FelicaCardManager.balance);
        int topY = 0;
        topY += addImageResource("KDFBZ8", 0, topY);
        topY += addPicture("KDFSF1", 0, topY);
        topY += 25;
        topY += addWrappedText("注文番号", 0, topY);
        topY += addWrappedText(tradeParams[5], 0, topY);
        topY += addWrappedText("支払金額", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(tradeParams[1]) + "円", 0, topY);
        if (tradeParams[4].equals("07") || tradeParams[4].equals("08")) {
            topY += addWrappedText("ｵｰﾄﾁｬｰｼﾞ", 0, topY);
            topY += addWrappedText(app.core.InputValidator.formatWithCommas(tradeParams[2]) + "円", 0, topY);
        }
        topY += addWrappedText("支払後WAON残高", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(balanceText) + "円", 0, topY);
        
        addFooterButton(0, "KDFM00", "KDFM01", "");
        // This screen has only the footer button, so focus goes to id 0.
        focusId = 0;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }
    
    private void handlePaymentResultAck(int buttonId) {
        if (buttonId == 0) {
            requestExit();
        }
    }
    
    private void buildCancelConfirm() {
        String balanceText = String.valueOf(app.core.FelicaCardManager.balance);
        int topY = 0;
        topY += addImageResource("KDFBZ9", 0, topY);
        topY += addPicture("KDFSG0", 0, topY);
        topY += 25;
        topY += addWrappedText("注文番号", 0, topY);
        topY += addWrappedText(tradeParams[5], 0, topY);
        topY += addWrappedText("現在のWAON残高", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(balanceText) + "円", 0, topY);
        topY += addWrappedText("取消金額", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(tradeParams[1]) + "円", 0, topY);
        topY += addWrappedText("取消後WAON残高", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(tradeParams[3]) + "円", 0, topY);
        topY += 25;
        addHalfButton(1, "KDFCG0", "KDFCG1", "", getAvailableWidthDp() / 2, topY);
        
        addFooterButton(0, "KDFM00", "KDFM01", "");
        focusId = 1;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }
    
    private void handleCancelConfirm(int buttonId) {
        if (buttonId == 0) {
            requestExit();
        }
        if (buttonId == 1) {
            new app.core.LoginActivity("KNG002").execute();
            if (!app.core.LoginActivity.isLoggedIn()) {
                return;
            }
            app.core.ConfigHolder holder = new app.core.ConfigHolder();
            holder.putValue("trade_auth_code", tradeParams[0]);
            holder.setCount(0);
            holder.setVisible(true);
            // Cancellation uses a different transaction code, and on success only slot 1 is
            // replaced, with the cancelled amount.
            int processResult = app.core.TransactionManager.startTransaction("28110", holder);
            if (processResult == 0) {
                Hashtable transactionResponse = app.core.TransactionManager.getLastResponseData();
                tradeParams[1] = ((String) transactionResponse.get("cancel_val"));
                new WaonTradeScreen("KNG102", null).execute();
            } else if (processResult == -1) {
                app.core.FelicaCardManager.queryStatusDefault();
                new waon.app.CampaignBanner().runLoop();
            }
        }
    }
    
    private void buildCancelResult() {
        // As in buildPaymentResult, the status query runs first, and the balance it leaves is the
        // one shown.
        if(app.core.FelicaCardManager.queryStatusDefault() == 8001)
            waon.app.App.exitApp();
            
        String balanceText = String.valueOf(app.core.FelicaCardManager.balance);
        int topY = 0;
        topY += addImageResource("KDFBZ9", 0, topY);
        topY += addPicture("KDFSG1", 0, topY);
        topY += 25;
        topY += addWrappedText("注文番号", 0, topY);
        topY += addWrappedText(tradeParams[5], 0, topY);
        topY += addWrappedText("取消金額", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(tradeParams[1]) + "円", 0, topY);
        topY += addWrappedText("取消後WAON残高", 0, topY);
        topY += addWrappedText(app.core.InputValidator.formatWithCommas(balanceText) + "円", 0, topY);
        
        addFooterButton(0, "KDFM00", "KDFM01", "");
        focusId = 0;
        setSoftKeyLabels("ﾒﾆｭｰ", "");
    }
    
    private void handleCancelResultAck(int buttonId) {
        if (buttonId == 0) {
            requestExit();
        }
    }
    
    @Override
    public void onIdle(int buttonId) {
        // Route button events to appropriate handlers
        if (screen == "KNG001") {
            handlePurchaseConfirm(buttonId);
        }
        if (screen == "KNG101") {
            handleCancelConfirm(buttonId);
        }
        if (screen == "KNG002") {
            handlePaymentResultAck(buttonId);
        }
        if (screen == "KNG102") {
            handleCancelResultAck(buttonId);
        }
        if (screen == "KMGZ19") {
            handleIntroResult(buttonId);
        }
    }
}
