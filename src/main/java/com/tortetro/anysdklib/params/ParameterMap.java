/*
 * A repeated key keeps its last value and a missing key reads as null. The unchecked casts surface
 * a wrong type as ClassCastException at the caller.
 */
package com.tortetro.anysdklib.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of one call. T is the concrete subclass, so chained calls keep its type.
 */
public class ParameterMap<T> {
    private final Map<String, Object> params = new HashMap<String, Object>();

    public T param(String key, Object value) {
        params.put(key, value);
        return (T) this;
    }

    public <V> V param(String key) {
        return (V) params.get(key);
    }
}
