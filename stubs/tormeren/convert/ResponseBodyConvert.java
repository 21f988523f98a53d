// Stand-in for tormeren.convert.ResponseBodyConvert (outside HTTP library): turns a response body into a value.
package tormeren.convert;

import tormeren.ResponseBody;

public interface ResponseBodyConvert<V> {
    V convert(ResponseBody body) throws Exception;
}
