// Stand-in for tormeren.convert.jackson.JacksonResponseBodyConvert (outside HTTP library): reads a JSON body with a Jackson ObjectReader.
package tormeren.convert.jackson;

import com.fasterxml.jackson.databind.ObjectReader;

import tormeren.ResponseBody;
import tormeren.convert.ResponseBodyConvert;

public class JacksonResponseBodyConvert<V> implements ResponseBodyConvert<V> {

    private final ObjectReader reader;

    public JacksonResponseBodyConvert(ObjectReader reader) {
        this.reader = reader;
    }

    /** Reads the value and closes the body. */
    @Override
    public V convert(ResponseBody body) throws Exception {
        try (ResponseBody b = body) {
            return reader.readValue(b.in);
        }
    }
}
