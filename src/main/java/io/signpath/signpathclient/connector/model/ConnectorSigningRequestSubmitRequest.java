/*
 * Gathers job, build, artifact and signing-policy details for submitting a signing request,
 * written to JSON by Moshi under PascalCase keys. Lombok getters and setters sit alongside the
 * public fields.
 */
package io.signpath.signpathclient.connector.model;

import com.squareup.moshi.Json;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConnectorSigningRequestSubmitRequest {

    @Json(name = "JobFullName")                         	public String jobFullName;
    /**
     * As a primitive it can't be null, so an unset build number is written as 0.
     */
    @Json(name = "BuildNumber")                         	public int buildNumber;
    @Json(name = "Sha256ArtifactPath")                  	public String sha256ArtifactPath;
    @Json(name = "SignPathProjectSlug")                 	public String signPathProjectSlug;
    @Json(name = "SignPathSigningPolicySlug")           	public String signPathSigningPolicySlug;
    @Json(name = "SignPathArtifactConfigurationSlug")   	public String signPathArtifactConfigurationSlug;
    @Json(name = "SigningRequestDescription")           	public String signingRequestDescription;
    @Json(name = "InputArtifactRetrievalUrl")           	public String inputArtifactRetrievalUrl;
    /**
     * Header names map to their values for the artifact retrieval request.
     */
    @Json(name = "InputArtifactRetrievalHttpHeaders")      public Map<String, String> inputArtifactRetrievalHttpHeaders;
    /**
     * Each entry is written as an object with Name and Value keys.
     */
    @Json(name = "Parameters")                          	public List<ConnectorUserDefinedParameter> parameters;
}
