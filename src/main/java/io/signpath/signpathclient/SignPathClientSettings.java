/*
 * Immutable holder for the timeouts, poll interval and user agent that SignPathClient reads and
 * passes whole to its HTTP client. Values are stored as given, with no range checks.
 */
package io.signpath.signpathclient;

public class SignPathClientSettings {
	/**
	 * Like uploadAndDownloadRequestTimeoutInSeconds, SignPathClient only logs this value; the HTTP
	 * client receives it through this object.
	 */
	private final int serviceUnavailableTimeoutInSeconds;
	private final int uploadAndDownloadRequestTimeoutInSeconds;
	private final int waitForCompletionTimeoutInSeconds;
	/**
	 * SignPathClient multiplies this by 1000 to form the poll interval.
	 */
	private final int waitBetweenReadinessChecksInSeconds;
	/**
	 * SignPathClient's shortest constructor fills this from buildUserAgent.
	 */
	private final String userAgent;

	public SignPathClientSettings(int serviceUnavailableTimeoutInSeconds, int uploadAndDownloadRequestTimeoutInSeconds, int waitForCompletionTimeoutInSeconds, int waitBetweenReadinessChecksInSeconds, String userAgent) {
		this.serviceUnavailableTimeoutInSeconds = serviceUnavailableTimeoutInSeconds;
		this.uploadAndDownloadRequestTimeoutInSeconds = uploadAndDownloadRequestTimeoutInSeconds;
		this.waitForCompletionTimeoutInSeconds = waitForCompletionTimeoutInSeconds;
		this.waitBetweenReadinessChecksInSeconds = waitBetweenReadinessChecksInSeconds;
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public int getServiceUnavailableTimeoutInSeconds() {
		return serviceUnavailableTimeoutInSeconds;
	}

	public int getUploadAndDownloadRequestTimeoutInSeconds() {
		return uploadAndDownloadRequestTimeoutInSeconds;
	}

	public int getWaitForCompletionTimeoutInSeconds() {
		return waitForCompletionTimeoutInSeconds;
	}

	public int getWaitBetweenReadinessChecksInSeconds() {
		return waitBetweenReadinessChecksInSeconds;
	}
}
