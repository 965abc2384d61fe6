/*
 * Moshi reads a status check's reply into these two fields by their JSON names.
 */
package io.signpath.signpathclient.api.model;

import com.squareup.moshi.Json;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SigningRequestStatusResponse {

    @Json(name = "status")
    private SigningRequestStatus status;

    @Json(name = "isFinalStatus")
    private boolean isFinalStatus;
}
