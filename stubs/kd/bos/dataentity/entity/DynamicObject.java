// Stand-in for the host platform: a bill or entry row, a type plus a map of values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The field's value; "a.b" walks into the object referenced by a when there is no field a.b. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    /**
     * This stub adds any name to the type before storing the value, whereas the platform's
     * DynamicObject only takes properties its type already declares.
     */
    public void set(String name, Object value) {
        type.addProperty(name);
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The entry collection, created empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name));
        set(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
