/*
 * Builds and sends the signing service's REST requests with OkHttp: fetching a signing request or
 * its status, and submitting one with the file itself, with only its name and hash, or with a link
 * to fetch it from. It also uploads an unsigned file to a given link and saves the signed file.
 * Every request carries a Bearer authorization header and the configured user agent, and goes
 * through one of two clients that share the retry setup; file uploads and the download use the one
 * with the upload/download timeout. JSON answers are parsed with Moshi into the model types, and
 * transport failures surface as SignPathClientException.
 */
package io.signpath.signpathclient.api.http;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import io.signpath.signpathclient.SignPathClientException;
import io.signpath.signpathclient.SignPathClientSettings;
import io.signpath.signpathclient.SignPathClientSimpleLogger;
import io.signpath.signpathclient.api.model.SigningRequest;
import io.signpath.signpathclient.api.model.SigningRequestStatusResponse;
import io.signpath.signpathclient.api.model.SigningRequestSubmitResponse;
import io.signpath.signpathclient.api.model.SigningRequestSubmitWithArtifactRetrievalLinkResponse;
import io.signpath.signpathclient.api.model.SigningRequestSubmitWithoutArtifactResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Low-level API
 */
public class SignPathApiHttpClient
{
    public static final String USER_AGENT_HEADER_NAME = "User-Agent";
    /**
     * The origin header is sent with the value below only when a submit method is called with
     * allowIgnoreOrigin set to true.
     */
    public static final String SIGNPATH_ORIGIN_HEADER_NAME = "SignPath-Origin";
    public static final String SIGNPATH_ALLOW_IGNORE_ORIGIN_HEADER_VALUE = "allow-ignore";
    /**
     * Used both as the form field for the submitted file and as the file name given to every @
     * file part built by addMapToRequestBody.
     */
    private static final String ARTIFACT_PARAM_NAME = "Artifact";

    /**
     * Joined to relative paths by plain concatenation, so it needs its own trailing slash: a base
     * ending in api/ yields api/v1/... .
     */
    private final String signPathApiBaseUrl;
    private final SignPathClientSettings signPathClientSettings;
    private final SignPathClientSimpleLogger logger;

    /**
     * Used for the small JSON requests; the other client serves requests whose body or answer is a
     * whole file.
     */
    private final OkHttpClient defaultHttpClient;
    private final OkHttpClient uploadAndDownloadHttpClient;

    /**
     * defaultRequestTimeout and the upload/download setting give the connect, read and write
     * limits of the two clients. Both clients get 4 retries and the service-unavailable timeout as
     * their whole-call limit and retry budget. formatResponseError is bound here so that
     * non-transient error responses become exception messages.
     */
    public SignPathApiHttpClient(String signPathApiBaseUrl, SignPathClientSimpleLogger logger, SignPathClientSettings signPathClientSettings, int defaultRequestTimeout) {
        this.signPathApiBaseUrl = signPathApiBaseUrl;
        this.logger = logger;
        this.signPathClientSettings = signPathClientSettings;

        logger.log("User agent: " + this.signPathClientSettings.getUserAgent());

        int callTimeout = signPathClientSettings.getServiceUnavailableTimeoutInSeconds();
        int longRunningOperationsRequestTimeout = signPathClientSettings.getUploadAndDownloadRequestTimeoutInSeconds();

        this.defaultHttpClient = HttpClientFactory.createHttpClient(4, defaultRequestTimeout, callTimeout, logger, this::formatResponseError);
        this.uploadAndDownloadHttpClient = HttpClientFactory.createHttpClient(4, longRunningOperationsRequestTimeout, callTimeout, logger, this::formatResponseError);
    }

    /**
     * Path parts are substituted with String.replace, without URL encoding. An IOException while
     * reading or parsing the body is only logged, and the empty SigningRequest created beforehand
     * is returned instead.
     */
    public SigningRequest getSigningRequestHttp(String apiToken, String organizationId, String signingRequestId)
    {
        String url = "v1/{OrganizationId}/SigningRequests/{SigningRequestId}";
        url = url.replace("{OrganizationId}", organizationId);
        url = url.replace("{SigningRequestId}", signingRequestId);

        Request request = new Request.Builder()
                .url(signPathApiBaseUrl + url)
                .addHeader("Authorization", buildAuthorizationHeaderValue(apiToken, null))
                .addHeader(USER_AGENT_HEADER_NAME, signPathClientSettings.getUserAgent())
                .build();

        Call call = defaultHttpClient.newCall(request);
        Response response = executeOkHttpCall(call);

        SigningRequest signingRequest = new SigningRequest();
        // Responses that get here have passed the retry interceptor, which throws on every non-2xx
        // status it ends on.
        if ((response.isSuccessful()) && (response.body() != null)) {
            try {
                Moshi moshi = new Moshi.Builder().build();
                // lenient() lets Moshi accept JSON that is not strictly well formed.
                JsonAdapter<SigningRequest> jsonAdapter = moshi.adapter(SigningRequest.class).lenient();
                signingRequest = jsonAdapter.fromJson(response.body().string());
            } catch (IOException ex) {
                logger.log(ex.getMessage(), ex);
            }
        }
        return signingRequest;
    }

    /**
     * Same flow as getSigningRequestHttp against the Status path: a read failure is logged and the
     * empty status object is returned.
     */
    public SigningRequestStatusResponse getSigningRequestStatusHttp(String apiToken, String organizationId, String signingRequestId)
    {
        String url = "v1/{OrganizationId}/SigningRequests/{SigningRequestId}/Status";
        url = url.replace("{OrganizationId}", organizationId);
        url = url.replace("{SigningRequestId}", signingRequestId);

        Request request = new Request.Builder()
                .url(signPathApiBaseUrl + url)
                .addHeader("Authorization", buildAuthorizationHeaderValue(apiToken, null))
                .addHeader(USER_AGENT_HEADER_NAME, signPathClientSettings.getUserAgent())
                .build();

        Call call = defaultHttpClient.newCall(request);
        Response response = executeOkHttpCall(call);

        SigningRequestStatusResponse statusResponse = new SigningRequestStatusResponse();
        if ((response.isSuccessful()) && (response.body() != null)) {
            try {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<SigningRequestStatusResponse> jsonAdapter = moshi.adapter(SigningRequestStatusResponse.class).lenient();
                statusResponse = jsonAdapter.fromJson(response.body().string());
            } catch (IOException ex) {
                logger.log(ex.getMessage(), ex);
            }
        }

        return statusResponse;
    }

    /**
     * Sends the whole file as multipart, so it uses the upload/download client. ProjectSlug and
     * SigningPolicySlug are always sent. ArtifactConfigurationSlug and Description are omitted
     * when null or empty. Only the new signing request id is returned. If the answer can't be
     * read, SignPathClientException is thrown.
     */
    public String submitSigningRequestHttp(
            String apiToken,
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
    {
        String url = "v1/{OrganizationId}/SigningRequests";
        url = url.replace("{OrganizationId}", organizationId);

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(ARTIFACT_PARAM_NAME, artifact.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), artifact))
                .addFormDataPart("ProjectSlug", projectSlug)
                .addFormDataPart("SigningPolicySlug", signingPolicySlug);

        if ((artifactConfigurationSlug != null) && (!artifactConfigurationSlug.isEmpty())) {
            requestBuilder.addFormDataPart("ArtifactConfigurationSlug", artifactConfigurationSlug);
        }

        if ((description != null) && (!description.isEmpty())) {
            requestBuilder.addFormDataPart("Description", description);
        }

        // Entries become fields named Origin.key and Parameters.key, and values starting with @
        // are sent as files.
        addMapToRequestBody("Origin", origin, requestBuilder);
        addMapToRequestBody("Parameters", userDefinedParameters, requestBuilder);

        RequestBody requestBody = requestBuilder.build();

        // A non-empty tbsToken is appended to the API token inside the Authorization header.
        Request.Builder builder = new Request.Builder()
                .url(signPathApiBaseUrl + url)
                .addHeader("Authorization", buildAuthorizationHeaderValue(apiToken, tbsToken))
                .addHeader(USER_AGENT_HEADER_NAME, signPathClientSettings.getUserAgent())
                .post(requestBody);

        // Without the flag no origin header is sent at all.
        if (allowIgnoreOrigin) {
            builder.addHeader(SIGNPATH_ORIGIN_HEADER_NAME, SIGNPATH_ALLOW_IGNORE_ORIGIN_HEADER_VALUE);
        }
        Request request = builder.build();

        Call call = uploadAndDownloadHttpClient.newCall(request);
        Response response = executeOkHttpCall(call);

        // Replaced only when a body is present and parses; otherwise the returned id is read from
        // this default object.
        SigningRequestSubmitResponse signingRequestSubmitResponse = new SigningRequestSubmitResponse();
        if ((response.isSuccessful()) && (response.body() != null)) {
            try {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<SigningRequestSubmitResponse> jsonAdapter = moshi.adapter(SigningRequestSubmitResponse.class).lenient();
                signingRequestSubmitResponse = jsonAdapter.fromJson(response.body().string());
            } catch (IOException ex) {
                logger.log(ex.getMessage(), ex);
                throw new SignPathClientException("Could not read the submit response", ex);
            }
        }

        return signingRequestSubmitResponse.getSigningRequestId();
    }

    /**
     * Sends only the file's name and SHA-256 hash, not its content, so it uses the default client.
     * Unlike the full submit, ProjectSlug and SigningPolicySlug are optional here and are left out
     * when null or empty. A failed read of the answer throws SignPathClientException; otherwise
     * the whole parsed response is returned.
     */
    public SigningRequestSubmitWithoutArtifactResponse submitWithoutArtifactHttp(
            String apiToken,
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
            Map<String, String> userDefinedParameters)
    {
        String url = "v1/{OrganizationId}/SigningRequests/SubmitWithoutArtifact";
        url = url.replace("{OrganizationId}", organizationId);

        // The hash is sent as given; nothing is computed or checked here.
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("unsignedArtifactMetadata.fileName", fileName)
                .addFormDataPart("unsignedArtifactMetadata.sha256Hash", sha256Hash);

        if ((projectSlug != null) && (!projectSlug.isEmpty())) {
            requestBuilder.addFormDataPart("ProjectSlug", projectSlug);
        }

        if ((signingPolicySlug != null) && (!signingPolicySlug.isEmpty())) {
            requestBuilder.addFormDataPart("SigningPolicySlug", signingPolicySlug);
        }

        if ((artifactConfigurationSlug != null) && (!artifactConfigurationSlug.isEmpty())) {
            requestBuilder.addFormDataPart("ArtifactConfigurationSlug", artifactConfigurationSlug);
        }

        if ((description != null) && (!description.isEmpty())) {
            requestBuilder.addFormDataPart("Description", description);
        }

        addMapToRequestBody("Origin", origin, requestBuilder);
        addMapToRequestBody("Parameters", userDefinedParameters, requestBuilder);

        RequestBody requestBody = requestBuilder.build();

        Request.Builder builder = new Request.Builder()
                .url(signPathApiBaseUrl + url)
                .addHeader("Authorization", buildAuthorizationHeaderValue(apiToken, tbsToken))
                .addHeader(USER_AGENT_HEADER_NAME, signPathClientSettings.getUserAgent())
                .post(requestBody);

        if (allowIgnoreOrigin) {
            builder.addHeader(SIGNPATH_ORIGIN_HEADER_NAME, SIGNPATH_ALLOW_IGNORE_ORIGIN_HEADER_VALUE);
        }

        Request request = builder.build();

        Call call = defaultHttpClient.newCall(request);
        Response response = executeOkHttpCall(call);

        SigningRequestSubmitWithoutArtifactResponse submitResponse = new SigningRequestSubmitWithoutArtifactResponse();
        if ((response.isSuccessful()) && (response.body() != null)) {
            try {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<SigningRequestSubmitWithoutArtifactResponse> jsonAdapter = moshi.adapter(SigningRequestSubmitWithoutArtifactResponse.class).lenient();
                submitResponse = jsonAdapter.fromJson(response.body().string());
            } catch (IOException ex) {
                logger.log(ex.getMessage(), ex);
                throw new SignPathClientException("Could not read the submit response", ex);
            }
        }

        return submitResponse;
    }

    /**
     * Asks the service to fetch the file itself from retrievalUrl, so no file is uploaded and the
     * default client is used. The URL and file name are always sent; the hash, slugs and
     * description are sent only when non-empty.
     */
    public SigningRequestSubmitWithArtifactRetrievalLinkResponse submitWithArtifactRetrievalLinkHttp(
            String apiToken,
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
            Map<String, String> httpHeaders)
    {
        String url = "v1/{OrganizationId}/SigningRequests/SubmitWithArtifactRetrievalLink";
        url = url.replace("{OrganizationId}", organizationId);

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("ArtifactRetrievalLink.Url", retrievalUrl)
                .addFormDataPart("ArtifactRetrievalLink.FileName", fileName);

        if ((sha256Hash != null) && (!sha256Hash.isEmpty())) {
            requestBuilder.addFormDataPart("ArtifactRetrievalLink.Sha256Hash", sha256Hash);
        }

        // Headers go out as indexed pairs in map iteration order: with A=1 iterated before B=2,
        // this yields HttpHeaders[0].Key A, [0].Value 1, [1].Key B and [1].Value 2. A null map
        // sends no header fields.
        if (httpHeaders != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                requestBuilder.addFormDataPart("ArtifactRetrievalLink.HttpHeaders[" + i + "].Key", entry.getKey());
                requestBuilder.addFormDataPart("ArtifactRetrievalLink.HttpHeaders[" + i + "].Value", entry.getValue());
                i++;
            }
        }

        if ((projectSlug != null) && (!projectSlug.isEmpty())) {
            requestBuilder.addFormDataPart("ProjectSlug", projectSlug);
        }

        if ((signingPolicySlug != null) && (!signingPolicySlug.isEmpty())) {
            requestBuilder.addFormDataPart("SigningPolicySlug", signingPolicySlug);
        }

        if ((artifactConfigurationSlug != null) && (!artifactConfigurationSlug.isEmpty())) {
            requestBuilder.addFormDataPart("ArtifactConfigurationSlug", artifactConfigurationSlug);
        }

        if ((description != null) && (!description.isEmpty())) {
            requestBuilder.addFormDataPart("Description", description);
        }

        addMapToRequestBody("Origin", origin, requestBuilder);
        addMapToRequestBody("Parameters", userDefinedParameters, requestBuilder);

        RequestBody requestBody = requestBuilder.build();

        Request.Builder builder = new Request.Builder()
                .url(signPathApiBaseUrl + url)
                .addHeader("Authorization", buildAuthorizationHeaderValue(apiToken, tbsToken))
                .addHeader(USER_AGENT_HEADER_NAME, signPathClientSettings.getUserAgent())
                .post(requestBody);

        if (allowIgnoreOrigin) {
            builder.addHeader(SIGNPATH_ORIGIN_HEADER_NAME, SIGNPATH_ALLOW_IGNORE_ORIGIN_HEADER_VALUE);
        }

        Request request = builder.build();

        Call call = defaultHttpClient.newCall(request);
        Response response = executeOkHttpCall(call);

        SigningRequestSubmitWithArtifactRetrievalLinkResponse submitResponse = new SigningRequestSubmitWithArtifactRetrievalLinkResponse();
        if ((response.isSuccessful()) && (response.body() != null)) {
            try {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<SigningRequestSubmitWithArtifactRetrievalLinkResponse> jsonAdapter = moshi.adapter(SigningRequestSubmitWithArtifactRetrievalLinkResponse.class).lenient();
                submitResponse = jsonAdapter.fromJson(response.body().string());
            } catch (IOException ex) {
                logger.log(ex.getMessage(), ex);
                throw new SignPathClientException("Could not read the submit response", ex);
            }
        }

        return submitResponse;
    }

    /**
     * uploadLink is a complete URL used as given, not joined to the base URL. The response is
     * closed unread, so failures surface only as exceptions.
     */
    public void uploadUnsignedArtifactHttp(String apiToken, String uploadLink, File artifact)
    {
        // The file is sent as the raw request body, not wrapped in multipart.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), artifact);
        Request request = new Request.Builder()
                .url(uploadLink)
                .addHeader("Authorization", buildAuthorizationHeaderValue(apiToken, null))
                .addHeader(USER_AGENT_HEADER_NAME, signPathClientSettings.getUserAgent())
                .post(requestBody)
                .build();

        Call call = uploadAndDownloadHttpClient.newCall(request);
        executeOkHttpCall(call).close();
    }

    /**
     * The whole answer body is copied into artifactTargetFile, which FileOutputStream creates or
     * truncates first. Any IOException, from the body or from the file, is logged and rethrown as
     * SignPathClientException.
     */
    public void downloadSignedArtifactHttp(String apiToken, String organizationId, String signingRequestId, File artifactTargetFile)
    {
        String url = "v1/{OrganizationId}/SigningRequests/{SigningRequestId}/SignedArtifact";
        url = url.replace("{OrganizationId}", organizationId);
        url = url.replace("{SigningRequestId}", signingRequestId);

        Request request = new Request.Builder()
                .url(signPathApiBaseUrl + url)
                .addHeader("Authorization", buildAuthorizationHeaderValue(apiToken, null))
                .addHeader(USER_AGENT_HEADER_NAME, signPathClientSettings.getUserAgent())
                .build();

        Call call = uploadAndDownloadHttpClient.newCall(request);
        Response response = executeOkHttpCall(call);

        // try-with-resources closes both streams on success and on failure.
        try (InputStream stream = response.body().byteStream();
             FileOutputStream outStream = new FileOutputStream(artifactTargetFile);) {
            copyStream(stream, outStream);
        } catch (IOException ex) {
            logger.log(ex.getMessage(), ex);
            throw new SignPathClientException("Artifact download error", ex);
        }
    }

    private void addMapToRequestBody(String prefix, Map<String, String> map, MultipartBody.Builder requestBuilder) {
        if (map != null) {
            prefix += ".";
            for (String key : map.keySet()) {
                String value = map.get(key);
                if (value.startsWith("@")) {
                    String filePath = value.substring(1);
                    requestBuilder.addFormDataPart(prefix + key, ARTIFACT_PARAM_NAME,
                            RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)));
                } else {
                    requestBuilder.addFormDataPart(prefix + key, value);
                }
            }
        }
    }

    /**
     * Any IOException, including the one the retry interceptor throws when it runs out of tries or
     * time, becomes SignPathClientException. Unchecked exceptions from the interceptor pass
     * through unchanged.
     */
    private Response executeOkHttpCall(Call call) throws SignPathClientException
    {
        // NB: OkHttp does not throw an exception for HTTP 4xx errors
        try {
            return call.execute();
        } catch (IOException ex) {
            throw new SignPathClientException("SignPath API communication error.", ex);
        }
    }

    /**
     * Builds the message for a final non-2xx, non-transient response from its code, a hint for 401
     * and 403, and the body, which reading consumes. Example: 401 with body denied gives: Error
     * 401. Did you provide the correct ApiToken? (Server reported the following message:
     * 'denied').
     */
    private String formatResponseError(Response response) {
        logger.log("No success response.");
        String responseBody = "";
        try {
            responseBody = response.body().string();
        } catch (IOException ex) {
            logger.log(ex.getMessage(), ex);
        }

        String additionalReason = "";
        if (401 == response.code()) {
            additionalReason = " Did you provide the correct ApiToken?";
        } else if ((403 == response.code()) &&
                (!responseBody.contains("feature is disabled"))) {
            additionalReason = " Did you add the CI user to the list of submitters in the specified signing policy? " +
                    "Did you provide the correct OrganizationId? " +
                    "In case you are using a trusted build system, did you link it to the specified project?";
        }

        String serverMessage = "";
        // An empty or unreadable body leaves out the server message part.
        if (!StringUtils.isEmpty(responseBody)) {
            serverMessage = " (Server reported the following message: '" + responseBody + "')";
        }
        return String.format("Error %1$s.%2$s%3$s",
                response.code(),
                additionalReason,
                serverMessage);
    }

    /**
     * Validate.notEmpty throws IllegalArgumentException for a null or empty apiToken. With
     * apiToken a and tbsToken b the value is Bearer a:b; a null or empty tbsToken gives Bearer a.
     */
    private String buildAuthorizationHeaderValue(String apiToken, String tbsToken)
    {
        Validate.notEmpty(apiToken);
        if ((tbsToken == null) || (tbsToken.isEmpty())) {
            return String.format("Bearer %s", apiToken);
        }
        return String.format("Bearer %s:%s", apiToken, tbsToken);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 at end of stream; neither stream is closed
     * here.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buf = new byte[8192];

        int length;
        while ((length = input.read(buf)) > 0) {
            output.write(buf, 0, length);
        }
    }
}
