/*
 * Runs one FeliCa FSC session and reports its outcome to a ResultListener. start opens the Felica
 * device, registers this object as the FSC event listener and starts the session. The FSC then
 * calls errorOccurred or finished, which close the device and pass control to onResult. onResult
 * compares the key read back from the card with the key given to start and, using the card status,
 * chooses between the progress callback and the completion callback with a mapped error code.
 */
package app.core;

import com.felicanetworks.mfc.DeviceList;
import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.FSCEventListener;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.util.Arrays;

import waon.app.App;

public class FelicaSessionListener implements FSCEventListener {
    private ResultListener callback;
    /**
     * Set by each start call and read when the session ends; null is a meaningful value in
     * onResult.
     */
    private byte[] expectedKey = null;

    public FelicaSessionListener(ResultListener callback) {
        this.callback = callback;
    }

    /**
     * Joins all card blocks into one array, or returns null when the read yields nothing.
     */
    private byte[] loadKey() {
        byte[][] blocks = FelicaCardManager.readBlocks();
        if (blocks != null) {
            return InputValidator.concatAllBytes(blocks);
        }
        return null;
    }

    void onResult(int status, boolean completed, String message) {
        int error;
        byte[] currentKey = loadKey();
        // Matching keys, including both being null, count as success and go to onProgress with no
        // error code.
        if (Arrays.equals(this.expectedKey, currentKey)) {
            FelicaCardManager.queryStatus(false);
            this.callback.onProgress(null, status);
            return;
        }
        // Card status 8001 gives error 9015. Status 8002 with no expected key is reported as
        // progress. Any other case maps status and completion through mapErrorCode.
        int cardStatus = FelicaCardManager.checkCardStatus();
        if (cardStatus == 8001) {
            error = 9015;
        } else if (cardStatus != 8002) {
            error = mapErrorCode(status, completed);
        } else if (this.expectedKey == null) {
            this.callback.onProgress(null, status);
            return;
        } else {
            error = mapErrorCode(status, completed);
        }
        this.callback.onComplete(null, status, message, error);
    }

    /**
     * For example, finished(9101) yields 9003 and an unlisted completed status yields 9006.
     * Sessions ended by errorOccurred yield 9010 for status 3 and 9013 otherwise.
     */
    int mapErrorCode(int status, boolean hasCompleted) {
        if (hasCompleted) {
            switch (status) {
                case 0:
                    return 9001;
                case 1135:
                    return 9016;
                case 9101:
                    return 9003;
                case 9201:
                    return 9004;
                case 9301:
                    return 9005;
                default:
                    return 9006;
            }
        } else if (status != 3) {
            return 9013;
        } else {
            return 9010;
        }
    }

    public void start(String cardId, byte[] key) {
        // Stored before anything can throw, so onResult always compares against this call's key.
        this.expectedKey = key;
        boolean opened = false;
        try {
            Felica felica = App.getFelica();
            FSC fsc = App.getFsc();
            felica.open();
            opened = true;
            fsc.setFelica(felica);
            fsc.setFSCEventListener(this);
            fsc.setDeviceList(new DeviceList());
            fsc.start(cardId);
        } catch (Exception ex) {
            // A FelicaException of type 8 reports 9007; any other failure reports 9006.
            int error = ((ex instanceof FelicaException) && ((FelicaException) ex).getType() == 8) ? 9007 : 9006;
            // A device opened before the failure is closed again.
            if (opened) {
                try {
                    App.getFelica().close();
                } catch (Exception closeEx) {
                }
            }
            this.callback.onComplete(null, 35981373, "", error);
        }
    }

    @Override // com.felicanetworks.mfc.FSCEventListener
    public byte[] operationRequested(int code, String transactionId, byte[] data) {
        return null;
    }

    @Override // com.felicanetworks.mfc.FSCEventListener
    public void errorOccurred(int status, String message) {
        try {
            App.getFelica().close();
        } catch (Exception ex) {
            // When close fails, 9008 is reported and onResult is skipped, so no key comparison
            // happens.
            this.callback.onComplete(null, status, message, 9008);
            return;
        }
        onResult(status, false, message);
    }

    @Override // com.felicanetworks.mfc.FSCEventListener
    public void finished(int status) {
        try {
            App.getFelica().close();
        } catch (Exception ex) {
            this.callback.onComplete(null, status, "", 9008);
            return;
        }
        onResult(status, true, "");
    }
}
