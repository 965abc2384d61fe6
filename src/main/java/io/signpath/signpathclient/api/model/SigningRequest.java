/*
 * Moshi reads a signing request's details into these fields by their JSON names, and Lombok adds
 * the accessors; for the boolean field the getter is isFinalStatus().
 */
package io.signpath.signpathclient.api.model;

import com.squareup.moshi.Json;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SigningRequest {

    @Json(name = "status")
    private SigningRequestStatus status;

    @Json(name = "isFinalStatus")
    private boolean isFinalStatus;

    @Json(name = "description")
    private String description;

    @Json(name = "projectSlug")
    private String projectSlug;

    @Json(name = "signingPolicySlug")
    private String signingPolicySlug;

    @Json(name = "artifactConfigurationSlug")
    private String artifactConfigurationSlug;
}
