/*
 * Builds OkHttp clients that apply one per-request timeout to connecting, reading and writing, and
 * a separate limit to the whole call. Each client gets a retry interceptor that reuses that same
 * call limit, in seconds, as its budget for total attempt time plus wait time.
 */
package io.signpath.signpathclient.api.http;

import io.signpath.signpathclient.SignPathClientSimpleLogger;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class HttpClientFactory {

    public static OkHttpClient createHttpClient(
            int numberOfRetries,
            int requestTimeoutInSeconds,
            int callTimeoutInSeconds,
            SignPathClientSimpleLogger logger,
            Function<Response, String> errorMessageFormatter) {

        return new OkHttpClient.Builder()
                .connectTimeout(requestTimeoutInSeconds, TimeUnit.SECONDS)
                .readTimeout(requestTimeoutInSeconds, TimeUnit.SECONDS)
                .writeTimeout(requestTimeoutInSeconds, TimeUnit.SECONDS)
                .callTimeout(callTimeoutInSeconds, TimeUnit.SECONDS)
                .addInterceptor(new HttpClientRetryInterceptor(numberOfRetries, callTimeoutInSeconds, logger, errorMessageFormatter))
                .build();
    }
}
