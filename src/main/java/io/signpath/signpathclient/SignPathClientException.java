/*
 * Unchecked exception the client throws for failed or unsuccessful signing requests, with an
 * optional cause.
 */
package io.signpath.signpathclient;

public class SignPathClientException extends RuntimeException {
	public SignPathClientException(String errorMessage, Throwable err) {
		super(errorMessage, err);
	}

	public SignPathClientException(String errorMessage) {
		super(errorMessage);
	}
}
