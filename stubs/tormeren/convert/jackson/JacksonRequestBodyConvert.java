// Stand-in for tormeren.convert.jackson.JacksonRequestBodyConvert (outside HTTP library): writes a value as a JSON body with a Jackson ObjectWriter.
package tormeren.convert.jackson;

import com.fasterxml.jackson.databind.ObjectWriter;

import tormeren.RequestBody;
import tormeren.convert.RequestBodyConvert;

public class JacksonRequestBodyConvert<V> implements RequestBodyConvert<V> {

    private final ObjectWriter writer;

    public JacksonRequestBodyConvert(ObjectWriter writer) {
        this.writer = writer;
    }

    @Override
    public RequestBody convert(V value) throws Exception {
        return RequestBody.create("application/json; charset=UTF-8", writer.writeValueAsBytes(value), false);
    }
}
