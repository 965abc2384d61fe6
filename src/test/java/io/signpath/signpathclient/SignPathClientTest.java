/*
 * Runs each public SignPathClient call against a fresh MockWebServer, then checks what was sent.
 * take matches the method, path, Authorization and User-Agent of the next recorded request, and
 * parts turns a multipart body into a map of its fields. Responses are queued and served in order,
 * except where a dispatcher answers every request alike. The short timeouts built in setUp keep
 * the polling and retry tests within seconds, and the counts in the retry test depend on them.
 */
package io.signpath.signpathclient;

import io.signpath.signpathclient.api.model.SigningRequestStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import okio.Buffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Drives SignPathClient as a caller does, against MockWebServer standing for the service's REST API.
 */
class SignPathClientTest {
	/**
	 * Passed in the settings and expected by take on every recorded request, so each call must
	 * send it.
	 */
	private static final String USER_AGENT = "test-agent";

	/**
	 * JUnit gives each test a new directory and deletes it afterwards; the input files and
	 * download targets live here.
	 */
	@TempDir
	Path temp;

	private MockWebServer server;
	private SignPathClient client;

	@BeforeEach
	void setUp() throws IOException {
		server = new MockWebServer();
		// Listens on a free local port; url("/") then gives the base URL the client is built with.
		server.start();
		// Discards every message, so the tests judge the client only by return values, exceptions
		// and recorded requests.
		SignPathClientSimpleLogger logger = new SignPathClientSimpleLogger() {
			@Override
			public void log(String message, Throwable throwable) {
			}

			@Override
			public void log(String message) {
			}
		};
		// Call timeout 3 s (one retry fits), wait for completion 2 s, status checks 1 s apart; each
		// attempt times out after 1 s.
		client = new SignPathClient(server.url("/").toString(), logger, new SignPathClientSettings(3, 3, 2, 1, USER_AGENT), 1);
	}

	@AfterEach
	void tearDown() throws IOException {
		// Closes the port after each test, along with any responses still queued.
		server.shutdown();
	}

	private File file(String name, String content) throws IOException {
		return Files.writeString(temp.resolve(name), content).toFile();
	}

	private static MockResponse json(String body) {
		return new MockResponse().setBody(body);
	}

	/**
	 * takeRequest blocks until the next request arrives and hands requests out in arrival order,
	 * so take must be called in the order the client sends them, and it waits forever if the
	 * client sent fewer.
	 */
	private RecordedRequest take(String method, String path, String authorization) throws InterruptedException {
		RecordedRequest request = server.takeRequest();
		// Method and path are joined so a mismatch shows both, e.g. "GET
		// /v1/org/SigningRequests/sr-1/Status".
		assertEquals(method + " " + path, request.getMethod() + " " + request.getPath());
		assertEquals(authorization, request.getHeader("Authorization"));
		assertEquals(USER_AGENT, request.getHeader("User-Agent"));
		return request;
	}

	/** The multipart parts of a request, keyed by their Content-Disposition after "form-data; ". */
	private static Map<String, String> parts(RecordedRequest request) throws IOException {
		Map<String, String> parts = new HashMap<>();
		// The recorded body is wrapped as a ResponseBody with the request's Content-Type so
		// MultipartReader can read the boundary from it.
		ResponseBody body = ResponseBody.create(request.getBody().readByteArray(), MediaType.parse(request.getHeader("Content-Type")));
		try (MultipartReader reader = new MultipartReader(body)) {
			MultipartReader.Part part;
			while ((part = reader.nextPart()) != null) {
				// The key keeps name and filename: 'form-data; name="Artifact";
				// filename="app.exe"' becomes 'name="Artifact"; filename="app.exe"', so a file
				// part and a text part differ.
				parts.put(part.headers().get("Content-Disposition").replace("form-data; ", ""), part.body().readUtf8());
			}
		}
		return parts;
	}

	@Test
	void signsAFileEndToEnd() throws Exception {
		// Served in order: the submit reply, an InProgress status, a Completed status one polling
		// interval later, then the signed bytes for the download.
		server.enqueue(json("{\"signingRequestId\": \"sr-1\"}"));
		server.enqueue(json("{\"status\": \"InProgress\", \"isFinalStatus\": false}"));
		server.enqueue(json("{\"status\": \"Completed\", \"isFinalStatus\": true}"));
		server.enqueue(new MockResponse().setBody("signed bytes"));
		File target = temp.resolve("signed.bin").toFile();

		// The true argument goes with the SignPath-Origin: allow-ignore header checked below, and
		// a parameter value of "@" plus a path makes the client send that file's content as a file
		// part.
		String id = client.submitSigningRequestAndWaitForSignedArtifact("api", "tbs", "org",
			file("app.exe", "unsigned bytes"), "project", "policy", "config", target, "a build", true,
			Map.of("BuildUrl", "https://ci/1"),
			Map.of("Version", "1.2", "Manifest", "@" + file("manifest.txt", "manifest bytes")));

		assertEquals("sr-1", id);
		assertEquals("signed bytes", Files.readString(target.toPath()));
		// With a TBS token the submit authorizes as "Bearer api:tbs"; the status checks and the
		// download that follow send only "Bearer api".
		RecordedRequest submit = take("POST", "/v1/org/SigningRequests", "Bearer api:tbs");
		assertEquals("allow-ignore", submit.getHeader("SignPath-Origin"));
		// Origin entries are sent under "Origin.", parameters under "Parameters.", and the @
		// parameter as a part whose filename is "Artifact" rather than the manifest's own name.
		assertEquals(Map.of(
			"name=\"Artifact\"; filename=\"app.exe\"", "unsigned bytes",
			"name=\"ProjectSlug\"", "project",
			"name=\"SigningPolicySlug\"", "policy",
			"name=\"ArtifactConfigurationSlug\"", "config",
			"name=\"Description\"", "a build",
			"name=\"Origin.BuildUrl\"", "https://ci/1",
			"name=\"Parameters.Version\"", "1.2",
			"name=\"Parameters.Manifest\"; filename=\"Artifact\"", "manifest bytes"), parts(submit));
		// Two status checks, because the first answer was not final.
		take("GET", "/v1/org/SigningRequests/sr-1/Status", "Bearer api");
		take("GET", "/v1/org/SigningRequests/sr-1/Status", "Bearer api");
		take("GET", "/v1/org/SigningRequests/sr-1/SignedArtifact", "Bearer api");
	}

	@Test
	void submitsWithoutArtifactThenUploadsIt() throws Exception {
		// The upload link points back at the mock server, so the upload is recorded like the API
		// calls.
		String uploadLink = server.url("/upload/sr-2").toString();
		server.enqueue(json("{\"signingRequestId\": \"sr-2\", \"uploadLink\": \"" + uploadLink + "\"}"));
		server.enqueue(new MockResponse());

		// With a null TBS token and false as the flag, the submit sends "Bearer api" and no
		// SignPath-Origin header, and the null optional arguments add no form fields.
		var response = client.submitWithoutArtifact("api", null, "org", "app.exe", "abc123", "project", null, null, null, false, null, null);
		client.uploadUnsignedArtifact("api", response.getUploadLink(), file("app.exe", "unsigned bytes"));

		assertEquals("sr-2", response.getSigningRequestId());
		RecordedRequest submit = take("POST", "/v1/org/SigningRequests/SubmitWithoutArtifact", "Bearer api");
		assertNull(submit.getHeader("SignPath-Origin"));
		assertEquals(Map.of(
			"name=\"unsignedArtifactMetadata.fileName\"", "app.exe",
			"name=\"unsignedArtifactMetadata.sha256Hash\"", "abc123",
			"name=\"ProjectSlug\"", "project"), parts(submit));
		// The upload body is the raw file content, not a form, and carries the same API token.
		assertEquals("unsigned bytes", take("POST", "/upload/sr-2", "Bearer api").getBody().readUtf8());
	}

	@Test
	void submitsWithArtifactRetrievalLink() throws Exception {
		server.enqueue(json("{\"signingRequestId\": \"sr-3\"}"));

		// Each retrieval header becomes an indexed Key and Value pair, numbered from 0.
		var response = client.submitWithArtifactRetrievalLink("api", "tbs", "org", "app.exe", "abc123", "project", "policy", null, null, false, null, null,
			"https://files/app.exe", Map.of("X-Key", "secret"));

		assertEquals("sr-3", response.getSigningRequestId());
		assertEquals(Map.of(
			"name=\"ArtifactRetrievalLink.Url\"", "https://files/app.exe",
			"name=\"ArtifactRetrievalLink.FileName\"", "app.exe",
			"name=\"ArtifactRetrievalLink.Sha256Hash\"", "abc123",
			"name=\"ArtifactRetrievalLink.HttpHeaders[0].Key\"", "X-Key",
			"name=\"ArtifactRetrievalLink.HttpHeaders[0].Value\"", "secret",
			"name=\"ProjectSlug\"", "project",
			"name=\"SigningPolicySlug\"", "policy"), parts(take("POST", "/v1/org/SigningRequests/SubmitWithArtifactRetrievalLink", "Bearer api:tbs")));
	}

	@Test
	void readsASigningRequest() throws Exception {
		server.enqueue(json("{\"status\": \"WaitingForApproval\", \"isFinalStatus\": false, \"description\": \"a build\","
			+ " \"projectSlug\": \"project\", \"signingPolicySlug\": \"policy\", \"artifactConfigurationSlug\": \"config\"}"));

		var signingRequest = client.getSigningRequest("api", "org", "sr-4");

		assertEquals(SigningRequestStatus.WaitingForApproval, signingRequest.getStatus());
		assertFalse(signingRequest.isFinalStatus());
		assertEquals("a build", signingRequest.getDescription());
		assertEquals("project", signingRequest.getProjectSlug());
		assertEquals("policy", signingRequest.getSigningPolicySlug());
		assertEquals("config", signingRequest.getArtifactConfigurationSlug());
		take("GET", "/v1/org/SigningRequests/sr-4", "Bearer api");
	}

	/**
	 * An empty third CSV column becomes null, which marks the Completed row as expected to return
	 * rather than throw.
	 */
	@ParameterizedTest
	@CsvSource({
		"Completed, true, ",
		"Denied, true, Signing request was denied",
		"Canceled, true, Signing request was canceled",
		"Failed, true, Signing request failed",
		"InProgress, false, Timeout expired while waiting for signing request to complete"})
	@Timeout(10)
	void waitsForAFinalStatus(String status, boolean isFinalStatus, String error) {
		// The dispatcher answers every status check with the same body, however many times the
		// client polls.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return json("{\"status\": \"" + status + "\", \"isFinalStatus\": " + isFinalStatus + "}");
			}
		});

		if (error == null) {
			// Only Completed returns; the other final statuses throw, and InProgress throws once
			// the 2 s wait for completion runs out.
			assertEquals(SigningRequestStatus.Completed, client.waitForFinalSigningRequestStatus("api", "org", "sr-5").getStatus());
		} else {
			assertEquals(error, assertThrows(SignPathClientException.class,
				() -> client.waitForFinalSigningRequestStatus("api", "org", "sr-5")).getMessage());
		}
	}

	@Test
	void downloadsTheSignedArtifact() throws Exception {
		// Bytes 0 and 0xFF would not survive a round trip through text, so this check shows the
		// download is written byte for byte.
		byte[] signed = {0, 1, 2, (byte) 0xFF};
		server.enqueue(new MockResponse().setBody(new Buffer().write(signed)));
		File target = temp.resolve("signed.bin").toFile();

		client.downloadSignedArtifact("api", "org", "sr-6", target);

		assertArrayEquals(signed, Files.readAllBytes(target.toPath()));
		take("GET", "/v1/org/SigningRequests/sr-6/SignedArtifact", "Bearer api");
	}

	@Test
	void refusesEmptyRequiredArgumentsBeforeSending() throws IOException {
		File artifact = file("app.exe", "unsigned bytes");

		assertThrows(IllegalArgumentException.class, () -> client.getSigningRequestStatus("api", "", "sr-7"));
		assertThrows(IllegalArgumentException.class, () -> client.submitSigningRequestAndWaitForSignedArtifact("api", "tbs", "org",
			artifact, "project", "policy", null, null, null, false, null, null));
		// A count of 0 shows both calls failed in their argument checks, not from a server reply.
		assertEquals(0, server.getRequestCount());
	}

	@Test
	void turnsHttpErrorsIntoExceptionsWithoutRetry() {
		// A 401 with no body and a 403 with a message, each to be answered once.
		server.enqueue(new MockResponse().setResponseCode(401));
		server.enqueue(new MockResponse().setResponseCode(403).setBody("The feature is disabled"));

		// The 401 message points at the API token; the 403 message quotes the server's body.
		assertEquals("Error 401. Did you provide the correct ApiToken?", assertThrows(SignPathClientException.class,
			() -> client.getSigningRequestStatus("wrong", "org", "sr-8")).getMessage());
		assertEquals("Error 403. (Server reported the following message: 'The feature is disabled')", assertThrows(SignPathClientException.class,
			() -> client.getSigningRequestStatus("api", "org", "sr-8")).getMessage());
		// Two requests for two calls: 4xx answers are not retried.
		assertEquals(2, server.getRequestCount());
	}

	@Test
	void retriesTransientFailuresWithinTheCallTimeout() {
		// The first call uses the 503 and the success; the second uses the stalled response and
		// the 503, leaving the last success unserved.
		server.enqueue(new MockResponse().setResponseCode(503));
		server.enqueue(json("{\"status\": \"Completed\", \"isFinalStatus\": true}"));
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		server.enqueue(new MockResponse().setResponseCode(503));
		server.enqueue(json("{\"status\": \"Completed\", \"isFinalStatus\": true}"));

		assertEquals(SigningRequestStatus.Completed, client.getSigningRequestStatus("api", "org", "sr-9").getStatus());
		// Two requests: one retry after the 503.
		assertEquals(2, server.getRequestCount());
		// A read timeout, then a 503: after 1 s of timeout and 1 s of waiting, the next wait of 3 s
		// would pass the 3 s budget.
		var error = assertThrows(SignPathClientException.class, () -> client.getSigningRequestStatus("api", "org", "sr-9"));
		assertEquals("SignPath API communication error.", error.getMessage());
		// Four requests: the last queued reply is never fetched, because the second call gave up.
		assertEquals(4, server.getRequestCount());
	}
}
