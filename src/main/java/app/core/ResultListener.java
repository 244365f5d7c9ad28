package app.core;

/**
 * 結果リスナー
 *
 */
public interface ResultListener {

	public void onProgress(final String name, final int percent);

	public void onComplete(final String name, final int code, final String data, final int totalCount);

}
