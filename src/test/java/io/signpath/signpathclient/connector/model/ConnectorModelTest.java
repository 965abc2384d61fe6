/*
 * Checks with a plain Moshi, without extra adapters, that the connector model classes use their
 * JSON names. A status reply and a submit reply are read and their getters checked, and a submit
 * request built with setters is written and compared to an exact string.
 */
package io.signpath.signpathclient.connector.model;

import com.squareup.moshi.Moshi;

import io.signpath.signpathclient.api.model.SigningRequestStatus;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectorModelTest {
    private final Moshi moshi = new Moshi.Builder().build();

    @Test
    void readsAndWritesPayloadsUnderTheirJsonNames() throws IOException {
        // The status name "Denied" maps to the SigningRequestStatus constant of the same name.
        var status = moshi.adapter(ConnectorSigningRequestStatusResponse.class)
                .fromJson("{\"status\": \"Denied\", \"isFinalStatus\": true, \"webLink\": \"https://web/sr-1\"}");
        assertEquals(SigningRequestStatus.Denied, status.getStatus());
        assertTrue(status.isFinalStatus());
        assertEquals("https://web/sr-1", status.getWebLink());

        var submitResponse = moshi.adapter(ConnectorSubmitSigningRequestResponse.class)
                .fromJson("{\"signingRequestId\": \"sr-1\", \"signingRequestUrl\": \"https://api/sr-1\", \"error\": \"none\","
                        + " \"logs\": [{\"level\": \"Warning\", \"message\": \"slow\"}]}");
        assertEquals("sr-1", submitResponse.getSigningRequestId());
        assertEquals("https://api/sr-1", submitResponse.getSigningRequestUrl());
        assertEquals("none", submitResponse.getError());
        // logs becomes a list of entries, each with a level and a message.
        assertEquals("Warning", submitResponse.getLogs().get(0).getLevel());
        assertEquals("slow", submitResponse.getLogs().get(0).getMessage());

        var submitRequest = new ConnectorSigningRequestSubmitRequest();
        submitRequest.setJobFullName("job");
        submitRequest.setBuildNumber(7);
        submitRequest.setSignPathProjectSlug("project");
        submitRequest.setInputArtifactRetrievalHttpHeaders(Map.of("X-Key", "secret"));
        submitRequest.setParameters(List.of(new ConnectorUserDefinedParameter("Version", "1.2")));
        // Fields left unset are absent because Moshi skips nulls by default; the exact comparison
        // also fixes the key order and the capitalized names this request uses, unlike the
        // lower-case names of the replies above.
        assertEquals("{\"BuildNumber\":7,\"InputArtifactRetrievalHttpHeaders\":{\"X-Key\":\"secret\"},\"JobFullName\":\"job\","
                        + "\"Parameters\":[{\"Name\":\"Version\",\"Value\":\"1.2\"}],\"SignPathProjectSlug\":\"project\"}",
                moshi.adapter(ConnectorSigningRequestSubmitRequest.class).toJson(submitRequest));
    }
}
