/*
 * Moshi reads the new signing request's id from a submit reply into this.
 */
package io.signpath.signpathclient.api.model;

import com.squareup.moshi.Json;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SigningRequestSubmitResponse {

    @Json(name = "signingRequestId")
    private String signingRequestId;
}
