/*
 * Builds a dialog screen in one of two forms and records the user's answer. Kind 100 shows a
 * notification picture picked from the message code, with an OK or exit footer button. Other kinds
 * show the message text with one or two buttons, and onIdle sets confirmed before going back.
 * While the static pendingCode is non-empty, the header image it names is drawn at the top of both
 * forms.
 */
package app.core;

import waon.app.App;

public class MessageDialog extends DisplayScreen {
    
    /**
     * Shared by every dialog; screens that open dialogs set it and reset clears it. An empty value
     * means no header image.
     */
    public static String pendingCode = "";
    private int dialogKind;
    public boolean confirmed = false;
    /**
     * Set false only for KMG101 and KMG101_CANCEL, where button 0 exits the app instead of closing
     * the dialog.
     */
    private boolean showOk = true;
    
    public MessageDialog(int kind, String message) {
        super("Dialog" + message);
        dialogKind = kind;
        
        // Dialog kind 100 shows a notification picture chosen by the message code
        if (dialogKind == 100) {
            String pictureRef = "";
            boolean needsSoftKey = false;
            
            if (message == "KMG802") {
                pictureRef = "KDFS82";
                // Only this code adds footer button 1, which onIdle answers by running an auth
                // step.
                needsSoftKey = true;
            }
            if (message == "KMG202") {
                pictureRef = "KDFS22";
            }
            if (message == "KMG506") {
                pictureRef = "KDFS56";
            }
            if (message == "KMG511") {
                pictureRef = "KDFS5B";
            }
            if (message == "KMG512") {
                pictureRef = "KDFS5D";
            }
            if (message == "KMG525") {
                pictureRef = "KDFS56";
            }
            if (message == "KMG602") {
                pictureRef = "KDFS62";
            }
            if (message == "KMGA02") {
                pictureRef = "KDFSA2";
            }
            if (message == "KMG903") {
                pictureRef = "KDFS93";
            }
            if (message == "KMGB02") {
                pictureRef = "KDFSB2";
            }
            if (message == "KMGB12") {
                pictureRef = "KDFSBC";
            }
            if (message == "KMGC02" || message == "KMGC12") {
                pictureRef = "KDFSC2";
            }
            if (message == "KMG712") {
                pictureRef = "KDFS7C";
            }
            if (message == "KMG721") {
                pictureRef = "KDFS7L";
            }
            if (message == "KMG402") {
                pictureRef = "KDFS42";
            }
            if (message == "KMG101") {
                showOk = false;
                pictureRef = "KDFS11";
            }
            if (message == "KMG101_CANCEL") {
                showOk = false;
                pictureRef = "KDFSZ7";
            }
            if (message == "KMGW01") {
                pictureRef = "KDFSW2";
            }
            if (message == "KMGL02") {
                pictureRef = "KDFSL2";
            }
            
            // imageY starts at the header image's height when there is one, so the picture sits
            // below it; otherwise the picture goes at the top.
            int imageY = 0;
            if (pendingCode.length() > 0) {
                imageY = addImageResource(pendingCode, 0, 0);
            }
            imageY += addPicture(pictureRef, 0, imageY);
            
            if (!needsSoftKey) {
                focusId = 0;
            } else {
                addFooterButton(1, "KDFM89", "KDFM8A", "");
                focusId = 1;
            }
            
            if (showOk) {
                addFooterButton(0, "KDFM00", "KDFM01", "");
                setSoftKeyLabels("ﾒﾆｭｰ", "");
            } else {
                addFooterButton(0, "KDFM0L", "KDFM0M", "");
                setSoftKeyLabels("", "終了");
            }
            return;
        }
        
        // General dialog with button options
        focusId = 1;
        setSoftKeyLabels("", "");
        
        // Buttons take half of the available width.
        int buttonWidth = getAvailableWidthDp() / 2;
        int contentY = 0;
        if (pendingCode.length() > 0) {
            contentY = addImageResource(pendingCode, 0, 0);
        }
        
        // Process message text with newline sequences
        String processedMessage = "";
        int pos = 0;
        int length = message.length();
        // Splits on the two-character sequence backslash-n and joins the parts with CRLF, so A,
        // backslash, n, B becomes A, CRLF, B. A trailing sequence adds no CRLF, because the loop
        // ends once pos reaches the length. An empty message gives empty text.
        while (pos < length) {
            int nextNewline = message.indexOf("\\n", pos);
            if (pos > 0) {
                processedMessage += "\r\n";
            }
            if (nextNewline == -1) {
                processedMessage += message.substring(pos);
                break;
            }
            processedMessage += message.substring(pos, nextNewline);
            pos = nextNewline + 2;
        }
        
        // The text's returned height plus a 25 gap sets where the buttons start.
        contentY += addWrappedText(processedMessage, 0, contentY) + 25;
        
        // Add buttons based on dialog kind
        if (dialogKind == 17) {
            // Special restart dialog
            addWideButton(1, "再起動", contentY);
        } else if (dialogKind == 18) {
            // Footer button variant
            addFooterButton(1, "KDFM0I", "KDFM0J", "");
        } else {
            // Confirm button, plus a second button for kind 2
            contentY += addHalfButton(1, "KDFCZ0", "KDFCZ1", "", buttonWidth, contentY);
            // Kind 2 adds a second button; onIdle sets confirmed false for it.
            if (dialogKind == 2) {
                // Placed under the first button, whose height was already added to contentY, with
                // a further 25 gap.
                addHalfButton(2, "KDFCZ3", "KDFCZ4", "", buttonWidth, contentY + 25);
            }
        }
    }
    
    /**
     * Clears the shared header code, so later dialogs show no header.
     */
    public static void reset() {
        pendingCode = "";
    }
    
    /**
     * For kind 100, button 0 closes the dialog or exits the app, and button 1 runs the KMGA00 auth
     * step. Only after that step returns is pendingCode set, so later dialogs show that header.
     * Kind 100 never touches confirmed.
     */
    @Override
    public void onIdle(int buttonId) {
        // Notification dialog (kind 100)
        if (dialogKind == 100) {
            if (buttonId == 0) {
                if (showOk) {
                    requestExit();
                } else {
                    App.exitApp();
                }
            }
            if (buttonId == 1) {
                app.auth.AuthStep authStep = new app.auth.AuthStep("KMGA00");
                authStep.execute();
                pendingCode = "KDFBZ5";
            }
            return;
        }
        
        // Button-based dialogs
        if (buttonId == 1) {
            // confirmed records the choice, true for button 1 and false for button 2; other ids
            // leave it unchanged before going back.
            confirmed = true;
        }
        if (buttonId == 2) {
            confirmed = false;
        }
        // Every press on a button dialog goes back, whatever its id.
        requestBack();
    }
}
