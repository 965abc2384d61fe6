/*
 * Logging callback through which the client writes progress and parameter messages, optionally
 * with an error.
 */
package io.signpath.signpathclient;

public interface SignPathClientSimpleLogger {
	void log(String message, Throwable throwable);

	void log(String message);
}
