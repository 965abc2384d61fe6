package io.signpath.signpathclient.api.model;

import com.squareup.moshi.Json;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SigningRequestSubmitWithoutArtifactResponse {

    @Json(name = "signingRequestId")
    private String signingRequestId;

    /**
     * Absolute URL to which the caller sends the artifact with SignPathClient.uploadUnsignedArtifact.
     */
    @Json(name = "uploadLink")
    private String uploadLink;
}
