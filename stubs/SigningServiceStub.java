// A STAND-IN for the code-signing service's REST API, not the service itself: it lets SignPathClient
// and the README's example run on this machine. It answers the calls that SignPathApiHttpClient
// makes, keeps the signing requests in memory, and "signs" an artifact by returning its bytes
// followed by one trailer line with their SHA-256. No real signature is made.
//
// Run: java -cp "target/classes:target/dependency/*" stubs/SigningServiceStub.java PORT ORGANIZATION_ID API_TOKEN [TBS_TOKEN]

import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Answers the signing service's REST paths from memory on the loopback port, so the client and its
 * example can run without the service. It accepts only the API token given at startup, alone or
 * joined with the TBS token, and keeps each submitted form as an entry under a random UUID. Unlike
 * the real service it signs nothing. A request turns Completed two seconds after its artifact
 * arrives, unless a SHA-256 check or a retrieval fails. The signed artifact is the uploaded bytes
 * followed by a text line with their SHA-256.
 */
public class SigningServiceStub {
    private static final long SIGNING_TIME_IN_MILLISECONDS = 2000;
    private static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");

    private static final Map<String, SigningRequest> requests = new ConcurrentHashMap<>();
    private static final OkHttpClient retrievalClient = new OkHttpClient();
    private static final Moshi moshi = new Moshi.Builder().build();

    private static String baseUrl;
    private static String organizationId;
    private static String apiToken;
    private static String tbsToken;

    /** One signing request as the stand-in keeps it. */
    private static class SigningRequest {
        final Map<String, String> fields = new HashMap<>();
        String expectedSha256Hash;
        volatile byte[] artifact;
        volatile long artifactArrivedAt;
        volatile boolean failed;

        void artifactArrived(byte[] bytes) {
            failed = expectedSha256Hash != null && !expectedSha256Hash.equalsIgnoreCase(sha256(bytes));
            artifact = bytes;
            artifactArrivedAt = System.currentTimeMillis();
        }

        String status() {
            if (failed) {
                return "Failed";
            }
            if (artifact == null || System.currentTimeMillis() < artifactArrivedAt + SIGNING_TIME_IN_MILLISECONDS) {
                return "InProgress";
            }
            return "Completed";
        }
    }

    /** Thrown to answer a call with an error status and a message. */
    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: SigningServiceStub PORT ORGANIZATION_ID API_TOKEN [TBS_TOKEN]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        organizationId = args[1];
        apiToken = args[2];
        tbsToken = args.length > 3 ? args[3] : null;
        baseUrl = "http://localhost:" + port + "/";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SigningServiceStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Signing service stand-in listening; base URL: " + baseUrl);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                byte[] answer = answer(exchange);
                send(exchange, 200, answer);
            } catch (HttpError error) {
                send(exchange, error.code, error.getMessage().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException ex) {
                send(exchange, 500, String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] answer(HttpExchange exchange) throws IOException, HttpError {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized = ("Bearer " + apiToken).equals(authorization)
                || (tbsToken != null && ("Bearer " + apiToken + ":" + tbsToken).equals(authorization));
        if (!authorized) {
            throw new HttpError(401, "");
        }

        // v1/{OrganizationId}/SigningRequests[/{SigningRequestId or submit kind}[/{part}]]
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.length < 3 || path.length > 5 || !path[0].equals("v1") || !path[2].equals("SigningRequests")) {
            throw new HttpError(404, "Not found");
        }
        if (!path[1].equals(organizationId)) {
            throw new HttpError(403, "Unknown organization " + path[1]);
        }

        if (post && path.length == 3) {
            return submit(exchange);
        }
        if (post && path.length == 4 && path[3].equals("SubmitWithoutArtifact")) {
            return submitWithoutArtifact(exchange);
        }
        if (post && path.length == 4 && path[3].equals("SubmitWithArtifactRetrievalLink")) {
            return submitWithArtifactRetrievalLink(exchange);
        }

        SigningRequest signingRequest = path.length > 3 ? requests.get(path[3]) : null;
        if (signingRequest == null) {
            throw new HttpError(404, "Unknown signing request");
        }
        String part = path.length == 5 ? path[4] : "";
        if (post && part.equals("UnsignedArtifact")) {
            signingRequest.artifactArrived(exchange.getRequestBody().readAllBytes());
            return new byte[0];
        }
        if (post) {
            throw new HttpError(404, "Not found");
        }

        String status = signingRequest.status();
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("status", status);
        json.put("isFinalStatus", !status.equals("InProgress"));
        switch (part) {
            case "Status" -> {
                return toJson(json);
            }
            case "" -> {
                json.put("description", signingRequest.fields.get("Description"));
                json.put("projectSlug", signingRequest.fields.get("ProjectSlug"));
                json.put("signingPolicySlug", signingRequest.fields.get("SigningPolicySlug"));
                json.put("artifactConfigurationSlug", signingRequest.fields.get("ArtifactConfigurationSlug"));
                return toJson(json);
            }
            case "SignedArtifact" -> {
                if (!status.equals("Completed")) {
                    throw new HttpError(409, "The signing request is " + status + ", there is no signed artifact");
                }
                byte[] artifact = signingRequest.artifact;
                byte[] trailer = ("\nSigned by the signing service stand-in; SHA-256 of the artifact: " + sha256(artifact) + "\n")
                        .getBytes(StandardCharsets.UTF_8);
                byte[] signed = new byte[artifact.length + trailer.length];
                System.arraycopy(artifact, 0, signed, 0, artifact.length);
                System.arraycopy(trailer, 0, signed, artifact.length, trailer.length);
                return signed;
            }
            default -> throw new HttpError(404, "Not found");
        }
    }

    private static byte[] submit(HttpExchange exchange) throws IOException, HttpError {
        Map<String, byte[]> files = new HashMap<>();
        SigningRequest signingRequest = readForm(exchange, files);
        byte[] artifact = files.get("Artifact");
        if (artifact == null) {
            throw new HttpError(400, "The Artifact file is missing");
        }
        require(signingRequest, "ProjectSlug", "SigningPolicySlug");
        signingRequest.artifactArrived(artifact);
        return toJson(Map.of("signingRequestId", register(signingRequest)));
    }

    private static byte[] submitWithoutArtifact(HttpExchange exchange) throws IOException, HttpError {
        SigningRequest signingRequest = readForm(exchange, new HashMap<>());
        require(signingRequest, "unsignedArtifactMetadata.fileName", "unsignedArtifactMetadata.sha256Hash");
        signingRequest.expectedSha256Hash = signingRequest.fields.get("unsignedArtifactMetadata.sha256Hash");
        String id = register(signingRequest);
        return toJson(Map.of(
                "signingRequestId", id,
                "uploadLink", baseUrl + "v1/" + organizationId + "/SigningRequests/" + id + "/UnsignedArtifact"));
    }

    private static byte[] submitWithArtifactRetrievalLink(HttpExchange exchange) throws IOException, HttpError {
        SigningRequest signingRequest = readForm(exchange, new HashMap<>());
        require(signingRequest, "ArtifactRetrievalLink.Url", "ArtifactRetrievalLink.FileName");
        signingRequest.expectedSha256Hash = signingRequest.fields.get("ArtifactRetrievalLink.Sha256Hash");

        Request.Builder retrieval = new Request.Builder().url(signingRequest.fields.get("ArtifactRetrievalLink.Url"));
        for (int i = 0; signingRequest.fields.containsKey("ArtifactRetrievalLink.HttpHeaders[" + i + "].Key"); i++) {
            retrieval.addHeader(signingRequest.fields.get("ArtifactRetrievalLink.HttpHeaders[" + i + "].Key"),
                    signingRequest.fields.getOrDefault("ArtifactRetrievalLink.HttpHeaders[" + i + "].Value", ""));
        }
        CompletableFuture.runAsync(() -> {
            try (Response response = retrievalClient.newCall(retrieval.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                signingRequest.artifactArrived(response.body().bytes());
            } catch (IOException ex) {
                System.out.println("Fetching the artifact failed: " + ex.getMessage());
                signingRequest.failed = true;
            }
        });
        return toJson(Map.of("signingRequestId", register(signingRequest)));
    }

    /** Reads a multipart form: text parts into the request's fields, file parts into files. */
    private static SigningRequest readForm(HttpExchange exchange, Map<String, byte[]> files) throws IOException, HttpError {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        if (mediaType == null || mediaType.parameter("boundary") == null) {
            throw new HttpError(400, "A multipart/form-data body is expected");
        }
        SigningRequest signingRequest = new SigningRequest();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try (MultipartReader reader = new MultipartReader(ResponseBody.create(body, mediaType))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                Headers headers = part.headers();
                String disposition = headers.get("Content-Disposition");
                Matcher name = PART_NAME.matcher(disposition == null ? "" : disposition);
                if (!name.find()) {
                    throw new HttpError(400, "A form part has no name");
                }
                byte[] value = part.body().readByteArray();
                if (disposition.contains("filename=")) {
                    files.put(name.group(1), value);
                } else {
                    signingRequest.fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
        }
        return signingRequest;
    }

    private static void require(SigningRequest signingRequest, String... names) throws HttpError {
        for (String name : names) {
            String value = signingRequest.fields.get(name);
            if (value == null || value.isEmpty()) {
                throw new HttpError(400, "The field " + name + " is required");
            }
        }
    }

    private static String register(SigningRequest signingRequest) {
        String id = UUID.randomUUID().toString();
        requests.put(id, signingRequest);
        return id;
    }

    private static byte[] toJson(Map<String, ?> json) {
        return moshi.adapter(Object.class).toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
