/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * Told, from another thread, how activateFelica ended.
 */
package com.felicanetworks.mfc;

public interface FelicaEventListener {

    void finished();

    void errorOccurred(int eventNum, String message, AppInfo appInfo);
}
