/*
 * Supplies Jackson-backed request and response body converters for arbitrary classes, all built
 * from one shared ObjectMapper, and turns objects into string-keyed maps.
 */
package tormeren.convert.jackson;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import tormeren.convert.ConvertFactory;
import tormeren.convert.RequestBodyConvert;
import tormeren.convert.ResponseBodyConvert;

import java.util.HashMap;
import java.util.Map;

public class JacksonConvertFactory extends ConvertFactory {


    public final ObjectMapper mapper;

    public JacksonConvertFactory(ObjectMapper mapper) {
        this.mapper = mapper;
    }


    @Override
    public <V> ResponseBodyConvert<V> newOtherResponseBodyConvert(Class<V> type) {
        // Each call builds a reader bound to the requested type. The writer below mirrors this for
        // requests.
        ObjectReader reader = mapper.readerFor(type);
        return new JacksonResponseBodyConvert<>(reader);
    }

    @Override
    public <V> RequestBodyConvert<V> newOtherRequestBodyConvert(Class<V> type) {
        ObjectWriter writer = mapper.writerFor(type);
        return new JacksonRequestBodyConvert<V>(writer);
    }


    /**
     * A null input returns null. The anonymous TypeReference subclass keeps the HashMap<String,
     * Object> target type at runtime. A conversion failure is rethrown unchecked with its original
     * message and cause.
     */
    @SuppressWarnings("unchecked")
    public <V> Map<String, Object> toMap(V obj) {
        if (obj == null) {
            return null;
        }
        try {
            return mapper.convertValue(obj, new TypeReference<HashMap<String, Object>>() {
            });
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
