/*
 * Result of a submit call, holding the request id and URL, an error string and log entries. With
 * getters only, Moshi fills the fields by reflection.
 */
package io.signpath.signpathclient.connector.model;

import com.squareup.moshi.Json;

import java.util.List;

import lombok.Getter;

@Getter
public class ConnectorSubmitSigningRequestResponse {
    @Json(name = "signingRequestId")
    private String signingRequestId;

    @Json(name = "signingRequestUrl")
    private String signingRequestUrl;

    @Json(name = "error")
    private String error;

    @Json(name = "logs")
    private List<ConnectorLogEntry> logs;
}
