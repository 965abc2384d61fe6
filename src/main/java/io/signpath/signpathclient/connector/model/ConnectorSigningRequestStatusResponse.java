/*
 * Carries a signing request's status, whether it is final, and a web link, read from JSON.
 */
package io.signpath.signpathclient.connector.model;

import com.squareup.moshi.Json;

import io.signpath.signpathclient.api.model.SigningRequestStatus;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConnectorSigningRequestStatusResponse {

    @Json(name = "status")
    private SigningRequestStatus status;

    /**
     * Lombok names this getter isFinalStatus() and the setter setFinalStatus().
     */
    @Json(name = "isFinalStatus")
    private boolean isFinalStatus;

    @Json(name = "webLink")
    private String webLink;
}
