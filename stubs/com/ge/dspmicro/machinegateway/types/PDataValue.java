// Stand-in for the gateway's API type of this name; the gateway's container supplies the real one.
package com.ge.dspmicro.machinegateway.types;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONValue;

public class PDataValue {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public PDataValue(String name, UUID id, PEnvelope value, PQuality.QualityEnum quality) {
        fields.put("name", name);
        fields.put("id", id.toString());
        fields.put("value", value.value);
        fields.put("quality", quality.name());
    }

    public void setTimestamp(PTimestamp timestamp) {
        fields.put("timestamp", timestamp.milliseconds);
    }

    /** The data value as one JSON object. */
    public byte[] toBytes() {
        return JSONValue.toJSONString(fields).getBytes(StandardCharsets.UTF_8);
    }
}
