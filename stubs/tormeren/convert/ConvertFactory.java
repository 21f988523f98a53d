// Stand-in for tormeren.convert.ConvertFactory (outside HTTP library): built-in response converters (ResponseBody, String, JSONObject);
// other types go to newOther*, which subclasses such as the in-repo JacksonConvertFactory override.
package tormeren.convert;

import org.json.JSONObject;

import tormeren.ResponseBody;

public abstract class ConvertFactory {

    protected ConvertFactory() {
    }

    /** ResponseBody is returned open; String and JSONObject read and close the body. */
    public <V> ResponseBodyConvert<V> newResponseBodyConvert(final Class<V> type) {
        if (type == ResponseBody.class)
            return body -> type.cast(body);
        if (type == String.class)
            return body -> type.cast(body.string());
        if (type == JSONObject.class)
            return body -> type.cast(new JSONObject(body.string()));
        return newOtherResponseBodyConvert(type);
    }

    public <V> ResponseBodyConvert<V> newOtherResponseBodyConvert(Class<V> type) {
        throw new IllegalArgumentException("No response converter for " + type.getName());
    }

    public <V> RequestBodyConvert<V> newOtherRequestBodyConvert(Class<V> type) {
        throw new IllegalArgumentException("No request converter for " + type.getName());
    }
}
