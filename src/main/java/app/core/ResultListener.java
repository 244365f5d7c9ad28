/*
 * Callbacks reporting a named task's progress status and final outcome.
 */
package app.core;

/**
 * 結果リスナー
 *
 */
public interface ResultListener {

	public void onProgress(final String name, final int status);

	public void onComplete(final String name, final int status, final String message, final int errorCode);

}
