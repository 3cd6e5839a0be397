/*
 * Writes a Boolean to JSON as a Chinese yes/no string instead of true/false.
 */
package com.cyvaza.wireless.util.utils.convert;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class CustomBoolean2Serializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
            JsonProcessingException {
        String text = "否";
        // Null and FALSE both keep the default 否 (no), and only a value identical to Boolean.TRUE
        // switches the text to 是 (yes).
        if (value != null && value == Boolean.TRUE) {
            text = "是";
        }
        jgen.writeString(text);
    }

}
