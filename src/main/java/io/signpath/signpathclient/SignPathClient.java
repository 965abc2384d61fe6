/*
 * Wraps the SignPath HTTP API for build steps: it checks arguments, logs progress through the
 * supplied logger and hands each request to the single SignPathApiHttpClient built in the
 * constructor. A signing request can be submitted with the artifact file, without it, or with a
 * retrieval link. Its status can then be read once or polled through PollingUtility until it is
 * final, and the signed file downloaded. The combined method chains submit, wait and download,
 * passing the request id between the steps. Timeouts and the poll interval come from the
 * SignPathClientSettings held for the client's lifetime.
 */
package io.signpath.signpathclient;

import io.signpath.signpathclient.api.http.SignPathApiHttpClient;
import io.signpath.signpathclient.api.model.SigningRequest;
import io.signpath.signpathclient.api.model.SigningRequestStatus;
import io.signpath.signpathclient.api.model.SigningRequestStatusResponse;
import io.signpath.signpathclient.api.model.SigningRequestSubmitWithArtifactRetrievalLinkResponse;
import io.signpath.signpathclient.api.model.SigningRequestSubmitWithoutArtifactResponse;
import io.signpath.signpathclient.utilities.PollingUtility;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.javatuples.Pair;

public class SignPathClient {
	/**
	 * Request timeout the two shorter constructors hand to SignPathApiHttpClient, in whatever unit
	 * that client expects.
	 */
	private static final int defaultRequestTimeout = 100;

	private final SignPathClientSimpleLogger logger;
	private final SignPathClientSettings signPathClientSettings;
	private final SignPathApiHttpClient signPathApiHttpClient;

	/**
	 * Created once per client with the same logger and reused for every status poll.
	 */
	private final PollingUtility pollingUtility;

	/**
	 * Main constructor; the others delegate here. The HTTP client receives the same logger and
	 * settings object, so settings are fixed once the client exists.
	 */
	public SignPathClient(String signPathApiBaseUrl, SignPathClientSimpleLogger logger, SignPathClientSettings signPathClientSettings, int requestTimeout) {
		this.logger = logger;
		this.signPathClientSettings = signPathClientSettings;
		this.pollingUtility = new PollingUtility(logger);
		this.signPathApiHttpClient = new SignPathApiHttpClient(signPathApiBaseUrl, logger, signPathClientSettings, requestTimeout);
	}

	public SignPathClient(String signPathApiBaseUrl, SignPathClientSimpleLogger logger, SignPathClientSettings signPathClientSettings) {
		this(signPathApiBaseUrl, logger, signPathClientSettings, defaultRequestTimeout);
	}

	/**
	 * Default settings in constructor order: 600 s service-unavailable timeout, 300 s
	 * upload/download timeout, 600 s completion timeout, a 30 s wait between status checks, and a
	 * generated user agent.
	 */
	public SignPathClient(String signPathApiBaseUrl, SignPathClientSimpleLogger logger) {
		this(signPathApiBaseUrl,
			logger,
			new SignPathClientSettings((int) TimeUnit.MINUTES.toSeconds(10),
					(int) TimeUnit.MINUTES.toSeconds(5),
					(int) TimeUnit.MINUTES.toSeconds(10),
					(int) TimeUnit.SECONDS.toSeconds(30),
					buildUserAgent()),
			defaultRequestTimeout);
	}

	/**
	 * Combines the package's manifest Implementation-Version with the running JVM's java.version
	 * property. When the jar manifest has no version entry, getImplementationVersion returns null
	 * and the text contains "null".
	 */
	private static String buildUserAgent() {
		return String.format("SignPath.JavaClient/%1$s (OpenJDK %2$s)",
			SignPathClient.class.getPackage().getImplementationVersion(),
			System.getProperty("java.version"));
	}

	/**
	 * Submits the artifact file in one request and returns the new signing request id reported by
	 * the HTTP client, without waiting for signing. Validate.notEmpty and notNull throw
	 * IllegalArgumentException before any network call. artifactConfigurationSlug, description,
	 * origin and userDefinedParameters are forwarded unchecked, so null or empty values reach the
	 * HTTP client as given.
	 */
	public String submitSigningRequest(String apiToken,
	                                   String tbsToken,
	                                   String organizationId,
	                                   File artifact,
	                                   String projectSlug,
	                                   String signingPolicySlug,
	                                   String artifactConfigurationSlug,
	                                   String description,
	                                   boolean allowIgnoreOrigin,
	                                   Map<String, String> origin,
	                                   Map<String, String> userDefinedParameters)
			throws SignPathClientException {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(tbsToken, "Trusted build system token is empty");
		Validate.notEmpty(organizationId, "Organization ID is empty");
		Validate.notNull(artifact, "Artifact is null");
		Validate.notEmpty(projectSlug, "Project slug is empty");
		Validate.notEmpty(signingPolicySlug, "Signing policy slug is empty");

		// Records the effective timeouts in the log before the network call, so a run's limits can
		// be read afterwards.
		logger.log(String.format("[PARAM] serviceUnavailableTimeoutInSeconds: %s", this.signPathClientSettings.getServiceUnavailableTimeoutInSeconds()));
		logger.log(String.format("[PARAM] uploadAndDownloadRequestTimeoutInSeconds: %s", this.signPathClientSettings.getUploadAndDownloadRequestTimeoutInSeconds()));
		logger.log(String.format("[PARAM] waitForCompletionTimeoutInSeconds: %s", this.signPathClientSettings.getWaitForCompletionTimeoutInSeconds()));

		this.logger.log("The signing request is being submitted...");

		var signingRequestId = this.signPathApiHttpClient.submitSigningRequestHttp(
				apiToken,
				tbsToken,
				organizationId,
				artifact,
				projectSlug,
				signingPolicySlug,
				artifactConfigurationSlug,
				description,
				allowIgnoreOrigin,
				origin,
				userDefinedParameters);

		this.logger.log("The signing request has been successfully submitted");
		this.logger.log(String.format("The signing request id: %s", signingRequestId));

		return signingRequestId;
	}

	/**
	 * Posts a new signing request to sign given artifact using given signing policy and downloads the signed artifact.
	 *
	 * @param apiToken                   CI user token, required
	 * @param tbsToken                   Trusted build system token, required
	 * @param organizationId             Organization ID, required
	 * @param artifact                   File to send for signing, required
	 * @param projectSlug                Project slug (from web page), required
	 * @param signingPolicySlug          Signing policy slug (from web page), required
	 * @param artifactConfigurationSlug  Artifact configuration slug (from web page), optional
	 * @param artifactTargetFile         File where the signed artifact is downloaded to, required
	 * @param description                Description, optional
	 * @param allowIgnoreOrigin          Whether to allow using different signing origin
	 * @param origin                     Metadata describing the origin of the artifact
	 * @param userDefinedParameters      Parameters for policies that use them
	 * @return ID of the signing request
	 * @throws SignPathClientException
	 * @throws InterruptedException
	 */
	public String submitSigningRequestAndWaitForSignedArtifact(String apiToken,
	                                                           String tbsToken,
	                                                           String organizationId,
	                                                           File artifact,
	                                                           String projectSlug,
	                                                           String signingPolicySlug,
	                                                           String artifactConfigurationSlug,
	                                                           File artifactTargetFile,
	                                                           String description,
	                                                           boolean allowIgnoreOrigin,
	                                                           Map<String, String> origin,
	                                                           Map<String, String> userDefinedParameters) throws SignPathClientException, InterruptedException {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(tbsToken, "Trusted build system token is empty");
		Validate.notEmpty(organizationId, "Organization ID is empty");
		Validate.notNull(artifact, "Artifact is null");
		Validate.notEmpty(projectSlug, "Project slug is empty");
		Validate.notNull(artifactTargetFile, "Artifact target file is null");
		Validate.notEmpty(signingPolicySlug, "Signing policy slug is empty");

		// Reuses submitSigningRequest, which repeats the checks above. artifactTargetFile is
		// checked here so that a missing target fails before anything is uploaded.
		var signingRequestId = this.submitSigningRequest(apiToken,
			tbsToken,
			organizationId,
			artifact,
			projectSlug,
			signingPolicySlug,
			artifactConfigurationSlug,
			description,
			allowIgnoreOrigin,
			origin,
			userDefinedParameters);

		// Throws SignPathClientException for Denied, Canceled, Failed, timed-out and unexpected
		// states, so execution continues past this call only for a completed request.
		var signingRequestStatus = this.waitForFinalSigningRequestStatus(apiToken, organizationId, signingRequestId);

		// Download runs only for Completed. The returned id lets callers refer to the request
		// afterwards.
		if (signingRequestStatus.getStatus() == SigningRequestStatus.Completed) {
			this.logger.log("Loading signed artifact...");
			this.downloadSignedArtifact(apiToken, organizationId, signingRequestId, artifactTargetFile);
		}

		return signingRequestId;
	}

	/**
	 * Creates a signing request from a file name and SHA-256 hash without sending file contents.
	 * Unlike submitSigningRequest, only the API token, organization, file name and hash are
	 * checked; tbsToken, projectSlug and signingPolicySlug go to the HTTP client unchecked. The
	 * whole response is returned, not just the id.
	 */
	public SigningRequestSubmitWithoutArtifactResponse submitWithoutArtifact(String apiToken,
	                                                                         String tbsToken,
	                                                                         String organizationId,
	                                                                         String fileName,
	                                                                         String sha256Hash,
	                                                                         String projectSlug,
	                                                                         String signingPolicySlug,
	                                                                         String artifactConfigurationSlug,
	                                                                         String description,
	                                                                         boolean allowIgnoreOrigin,
	                                                                         Map<String, String> origin,
	                                                                         Map<String, String> userDefinedParameters) throws SignPathClientException {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(organizationId, "Organization ID is empty");
		Validate.notEmpty(fileName, "File name is empty");
		Validate.notEmpty(sha256Hash, "SHA-256 hash is empty");

		logger.log(String.format("[PARAM] serviceUnavailableTimeoutInSeconds: %s",
			this.signPathClientSettings.getServiceUnavailableTimeoutInSeconds()));

		this.logger.log("The signing request is being submitted without artifact...");

		var response = this.signPathApiHttpClient.submitWithoutArtifactHttp(
			apiToken,
			tbsToken,
			organizationId,
			fileName,
			sha256Hash,
			projectSlug,
			signingPolicySlug,
			artifactConfigurationSlug,
			description,
			allowIgnoreOrigin,
			origin,
			userDefinedParameters);

		this.logger.log("The signing request has been successfully submitted");
		this.logger.log(String.format("The signing request id: %s", response.getSigningRequestId()));

		return response;
	}

	/**
	 * Like submitWithoutArtifact, but also forwards a retrieval URL and extra HTTP headers. Here
	 * retrievalUrl is required, while sha256Hash is not checked, so a null or empty hash is
	 * forwarded as given.
	 */
	public SigningRequestSubmitWithArtifactRetrievalLinkResponse submitWithArtifactRetrievalLink(String apiToken,
	                                                                                             String tbsToken,
	                                                                                             String organizationId,
	                                                                                             String fileName,
	                                                                                             String sha256Hash,
	                                                                                             String projectSlug,
	                                                                                             String signingPolicySlug,
	                                                                                             String artifactConfigurationSlug,
	                                                                                             String description,
	                                                                                             boolean allowIgnoreOrigin,
	                                                                                             Map<String, String> origin,
	                                                                                             Map<String, String> userDefinedParameters,
	                                                                                             String retrievalUrl,
	                                                                                             Map<String, String> httpHeaders) throws SignPathClientException {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(organizationId, "Organization ID is empty");
		Validate.notEmpty(fileName, "File name is empty");
		Validate.notEmpty(retrievalUrl, "Retrieval URL is empty");

		logger.log(String.format("[PARAM] serviceUnavailableTimeoutInSeconds: %s",
				this.signPathClientSettings.getServiceUnavailableTimeoutInSeconds()));

		this.logger.log("The signing request is being submitted with artifact retrieval link...");

		var response = this.signPathApiHttpClient.submitWithArtifactRetrievalLinkHttp(
			apiToken,
			tbsToken,
			organizationId,
			fileName,
			sha256Hash,
			projectSlug,
			signingPolicySlug,
			artifactConfigurationSlug,
			description,
			allowIgnoreOrigin,
			origin,
			userDefinedParameters,
			retrievalUrl,
			httpHeaders);

		this.logger.log("The signing request has been successfully submitted");
		this.logger.log(String.format("The signing request id: %s", response.getSigningRequestId()));

		return response;
	}

	/**
	 * Only the API token and the upload link address this upload; no organization or request id is
	 * passed.
	 */
	public void uploadUnsignedArtifact(String apiToken, String uploadLink, File artifact) throws SignPathClientException {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(uploadLink, "Upload link is empty");
		Validate.notNull(artifact, "Artifact is null");

		this.logger.log("Uploading unsigned artifact...");

		this.signPathApiHttpClient.uploadUnsignedArtifactHttp(apiToken, uploadLink, artifact);

		this.logger.log("The unsigned artifact has been successfully uploaded");
	}

	/**
	 * Performs a single read with no polling. Argument failures throw IllegalArgumentException
	 * rather than SignPathClientException.
	 */
	public SigningRequest getSigningRequest(String apiToken, String organizationId, String signingRequestId) {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(organizationId, "Organization ID is empty");
		Validate.notEmpty(signingRequestId, "Signing request ID is empty");

		return this.signPathApiHttpClient.getSigningRequestHttp(apiToken, organizationId, signingRequestId);
	}

	/**
	 * Performs one status read with no waiting. waitForFinalSigningRequestStatus calls this on
	 * every poll, so each poll re-runs these checks.
	 */
	public SigningRequestStatusResponse getSigningRequestStatus(String apiToken, String organizationId, String signingRequestId) {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(organizationId, "Organization ID is empty");
		Validate.notEmpty(signingRequestId, "Signing request ID is empty");

		return this.signPathApiHttpClient.getSigningRequestStatusHttp(apiToken, organizationId, signingRequestId);
	}

	/**
	 * Polls the status until it is final or the completion timeout runs out. It then turns every
	 * non-Completed outcome into a SignPathClientException, so a normal return means the request
	 * is Completed.
	 */
	public SigningRequestStatusResponse waitForFinalSigningRequestStatus(String apiToken, String organizationId, String signingRequestId) throws SignPathClientException {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(organizationId, "Organization ID is empty");
		Validate.notEmpty(signingRequestId, "Signing request ID is empty");

		this.logger.log("Checking the signing request status...");

		var waitForCompletionTimeoutInSeconds = this.signPathClientSettings.getWaitForCompletionTimeoutInSeconds();
		var waitBetweenReadinessChecksInSeconds = this.signPathClientSettings.getWaitBetweenReadinessChecksInSeconds();

		// Lambdas cannot assign captured locals, so this one-element array carries the latest
		// response out of the polling callback.
		SigningRequestStatusResponse[] statusResponse = new SigningRequestStatusResponse[1];

		this.pollingUtility.waitForCondition(
			() -> {
				// The pair's boolean tells the poller whether the status is final. The response
				// itself is passed on to the message callbacks, which read its status.
				statusResponse[0] = this.getSigningRequestStatus(apiToken, organizationId, signingRequestId);
				return new Pair<>(statusResponse[0].isFinalStatus(), statusResponse[0]);
			},
			waitForCompletionTimeoutInSeconds,
			waitBetweenReadinessChecksInSeconds * 1000,
			sr -> "The signing request has reached a final status",
			sr -> String.format("Waiting for %d seconds before checking the signing request status again", waitBetweenReadinessChecksInSeconds),
			sr -> String.format("The signing request is not yet completed and is currently in '%s' state", sr.getStatus())
		);

		// Reads the last response seen, which is still non-final only if polling ended on the
		// timeout.
		var signingRequestStatus = statusResponse[0].getStatus();

		if (signingRequestStatus != SigningRequestStatus.Completed) {
			switch (signingRequestStatus) {
				case Denied -> throw new SignPathClientException("Signing request was denied");
				case Canceled -> throw new SignPathClientException("Signing request was canceled");
				case Failed -> throw new SignPathClientException("Signing request failed");
				// These non-final states can only reach this point when the wait ran out, so both
				// are reported as a timeout.
				case InProgress, WaitingForApproval -> throw new SignPathClientException("Timeout expired while waiting for signing request to complete");
				// Any other status value is named in the message.
				default ->
					throw new SignPathClientException(String.format("Terminating because of unexpected signing request status: %s", signingRequestStatus));
			}
		} else {
			this.logger.log("The signing request is completed");
		}

		// Returned so that callers can inspect the completed response.
		return statusResponse[0];
	}

	/**
	 * Writes the signed result to artifactTargetFile through the HTTP client. It does no status
	 * check or logging itself; submitSigningRequestAndWaitForSignedArtifact calls it only after
	 * the request is Completed.
	 */
	public void downloadSignedArtifact(String apiToken, String organizationId, String signingRequestId, File artifactTargetFile) throws SignPathClientException {
		Validate.notEmpty(apiToken, "SignPath API token is empty");
		Validate.notEmpty(organizationId, "Organization ID is empty");
		Validate.notEmpty(signingRequestId, "Signing request ID is empty");
		Validate.notNull(artifactTargetFile, "Artifact target file is null");

		this.signPathApiHttpClient.downloadSignedArtifactHttp(apiToken, organizationId, signingRequestId, artifactTargetFile);
	}
}
