/*
 * Logging entry points whose bodies are empty, so each call does nothing.
 */
package net.torlelix.fitnshop;

public class FxLog {
	
	public static void logError(String tag, String msg) {
	}

	public static void logDebug(String tag, String msg) {
	}

	public static void logInfo(String tag, String msg) {
	}
}
