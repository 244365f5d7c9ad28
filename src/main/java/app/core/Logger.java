/*
 * Static log hook with an empty body, so every message is discarded.
 */
package app.core;

/**
 * ロガー
 */
public abstract class Logger {

	public static void log(String message) {
	}
}
