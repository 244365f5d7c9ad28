/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * Told, from another thread, how an FSC session ended.
 */
package com.felicanetworks.mfc;

public interface FSCEventListener {

    byte[] operationRequested(int code, String transactionId, byte[] data);

    void errorOccurred(int status, String message);

    void finished(int status);
}
