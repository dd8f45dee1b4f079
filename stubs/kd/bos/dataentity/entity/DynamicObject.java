/*
 * Stand-in for the platform's data object: the period that the host hands in, as named values.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new HashMap<>();

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public long getLong(String property) {
        return ((Number) values.get(property)).longValue();
    }

    public Date getDate(String property) {
        return (Date) values.get(property);
    }
}
