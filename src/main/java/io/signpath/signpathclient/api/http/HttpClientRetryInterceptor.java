/*
 * Retries an HTTP call when it fails with an IOException or one of the transient status codes 408,
 * 429, 502, 503 or 504, waiting 1, 3, 9, ... seconds between attempts. Any other response ends the
 * loop: a 2xx response is returned, and any other code becomes a SignPathClientException whose
 * message comes from the supplied formatter. Attempt time and sleep time are summed and checked
 * against callTimeout before every wait. The loop gives up early with an IOException once the next
 * wait would reach that limit.
 */
package io.signpath.signpathclient.api.http;

import io.signpath.signpathclient.SignPathClientException;
import io.signpath.signpathclient.SignPathClientSimpleLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.function.Function;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import static java.lang.String.format;

public class HttpClientRetryInterceptor implements Interceptor
{
    /**
     * Counts retries after the first attempt, so a value of 4 allows up to 5 attempts in all.
     */
    private final int numberOfRetries;
    /**
     * Budget in seconds for attempt time plus waits, compared before each sleep rather than
     * enforced during an attempt.
     */
    private final int callTimeout;
    private final SignPathClientSimpleLogger logger;
    private final Function<Response, String> errorMessageFormatter;

    public HttpClientRetryInterceptor(
            int numberOfRetries,
            int callTimeout,
            SignPathClientSimpleLogger logger,
            Function<Response, String> errorMessageFormatter) {

        this.numberOfRetries = numberOfRetries;
        this.callTimeout = callTimeout;
        this.logger = logger;
        this.errorMessageFormatter = errorMessageFormatter;
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException
    {
        int numberOfTries = 0;
        double delayInSeconds = 1.0;
        // Sleep time and attempt time are kept apart but summed for the budget check and the
        // timeout message.
        double waitedSeconds = 0;
        double elapsedSeconds = 0;

        Response lastResponse = null;
        Exception lastException = null;
        String retryReason = "";

        while (hasRetriesLeft(numberOfTries, numberOfRetries)) {
            long startTime = System.currentTimeMillis();

            try {
                if (lastResponse != null) {
                    lastResponse.close();
                }

                if (numberOfTries > 0) {
                    logger.log(format("Retry %d/%d", numberOfTries, numberOfRetries));
                }

                Request request = chain.request();

                lastResponse = chain.proceed(request);
                // Only the listed transient codes reach the retry path below; 2xx and every other
                // code leave the loop here.
                if (!isTransientHttpError(lastResponse.code())) {
                    logger.log(format("Received HTTP response code %d from '%s' after %.2f seconds", lastResponse.code(), request.url(), getElapsedSeconds(startTime)));

                    // The exception is unchecked, so the IOException handler below does not catch
                    // it, and the call ends without a retry.
                    if (!lastResponse.isSuccessful()) {
                        throw new SignPathClientException(errorMessageFormatter.apply(lastResponse));
                    }
                    return lastResponse;
                }

                retryReason = format("response code %d from '%s' after %.2f seconds", lastResponse.code(), request.url(), getElapsedSeconds(startTime));
                // Closed at once, so that no exit below leaves its connection open.
                lastResponse.close();
            } catch (IOException ex) {
                lastException = ex;
                retryReason = format("exception (IOException: '%s') after %.2f seconds", ex.getMessage(), getElapsedSeconds(startTime));
            }

            // Both failure branches fall through to here, so a transient status and an IOException
            // count the same against the tries and the budget.
            elapsedSeconds += getElapsedSeconds(startTime);
            numberOfTries++;

            try {
                logger.log(format("Request failed because of %s", retryReason));
                if (hasRetriesLeft(numberOfTries, numberOfRetries)) {
                    // wait for one second, three seconds, 9 seconds, ...

                    double totalWaitTimeInSeconds = elapsedSeconds + waitedSeconds;
                    // Example with callTimeout 30 and near-instant attempts: waits of 1 and 3
                    // seconds give 4, and the check for 9 passes at 13. After the next failure 13
                    // + 27 = 40 reaches 30, so the call stops before its fifth attempt and reports
                    // 3 retries.
                    if (totalWaitTimeInSeconds + delayInSeconds >= callTimeout) {
                        String error = format("Could not finish the request within the configured timeout period (%d seconds) after waiting a total of %.2f seconds and performing %d retries", callTimeout, totalWaitTimeInSeconds, numberOfTries - 1);
                        logger.log(error);
                        throw new IOException(error);
                    }

                    logger.log(format("Waiting for %.2f seconds before retrying", delayInSeconds));
                    Thread.sleep((long) (delayInSeconds * 1000));
                    waitedSeconds += delayInSeconds;

                } else {
                    logger.log("Out of retries");
                }
            } catch (InterruptedException ex) {
                // An interrupted sleep keeps the thread's interrupt flag and ends the call.
                logger.log(ex.getMessage(), ex);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(ex.getMessage());
            }

            // Grows the wait to 1, 3, 9 and 27 seconds for the first four retries.
            delayInSeconds = delayInSeconds * 3;
        }

        // Reached only when the last allowed attempt failed and no budget check threw first. The
        // cause is null if no attempt threw an IOException.
        throw new IOException("API communication error.", lastException);
    }

    private static boolean hasRetriesLeft(int numberOfTries, int numberOfRetries) {
        return numberOfTries <= numberOfRetries;
    }

    private static double getElapsedSeconds(long startTimeMilliseconds) {
        return ((System.currentTimeMillis() - startTimeMilliseconds) / 1000.0);
    }

    private static boolean isTransientHttpError(int httpResponseCode) {
        int[] transientStatusCodes = new int[]{408, 429, 502, 503, 504};
        return Arrays.stream(transientStatusCodes).anyMatch(code -> code == httpResponseCode);
    }
}
