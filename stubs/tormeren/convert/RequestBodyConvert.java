// Stand-in for tormeren.convert.RequestBodyConvert (outside HTTP library): turns a value into a request body.
package tormeren.convert;

import tormeren.RequestBody;

public interface RequestBodyConvert<V> {
    RequestBody convert(V value) throws Exception;
}
