/*
 * A user-defined name and value pair sent as JSON; Lombok's constructor takes name, then value, in
 * field order.
 */
package io.signpath.signpathclient.connector.model;

import com.squareup.moshi.Json;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ConnectorUserDefinedParameter {
    @Json(name = "Name")
    public String name;

    @Json(name = "Value")
    public String value;
}
