package io.signpath.signpathclient.api.model;

/**
 * The statuses of a signing request, read by Moshi under these names.
 */
public enum SigningRequestStatus {
    InProgress,
    WaitingForApproval,
    Completed,
    Failed,
    Denied,
    Canceled
}
