package io.signpath.signpathclient.utilities;

import io.signpath.signpathclient.SignPathClientSimpleLogger;

import java.util.function.Function;
import java.util.function.Supplier;

import org.javatuples.Pair;

/**
 * Calls a condition until it holds or the timeout would pass, logging each step.
 */
public class PollingUtility {
    private final SignPathClientSimpleLogger logger;

    public PollingUtility(SignPathClientSimpleLogger logger) {
        this.logger = logger;
    }

    /**
     * The condition gives whether polling may stop and a value for the messages. Returns when it
     * may stop, or without throwing when waiting another interval would pass the timeout, so the
     * caller judges the last value itself. An interrupted sleep ends the wait with the thread's
     * interrupt flag set again.
     */
    public <T> void waitForCondition(Supplier<Pair<Boolean, T>> condition,
                                     int timeoutInSeconds,
                                     int pollingIntervalInMilliseconds,
                                     Function<T, String> successMessage,
                                     Function<T, String> waitingMessage,
                                     Function<T, String> notReadyMessage) {
        long deadline = System.currentTimeMillis() + timeoutInSeconds * 1000L;
        while (true) {
            Pair<Boolean, T> result = condition.get();
            if (result.getValue0()) {
                logger.log(successMessage.apply(result.getValue1()));
                return;
            }

            logger.log(notReadyMessage.apply(result.getValue1()));
            if (System.currentTimeMillis() + pollingIntervalInMilliseconds > deadline) {
                return;
            }

            logger.log(waitingMessage.apply(result.getValue1()));
            try {
                Thread.sleep(pollingIntervalInMilliseconds);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
