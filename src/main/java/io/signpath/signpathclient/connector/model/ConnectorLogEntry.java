/*
 * Holds one log line's level and message text, mapped from JSON by Moshi.
 */
package io.signpath.signpathclient.connector.model;

import com.squareup.moshi.Json;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConnectorLogEntry {

    @Json(name = "level")
    private String level;

    @Json(name = "message")
    private String message;
}
