// Stand-in for the host platform: a filter on a property path, "=" or "in", joined by and.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** True when the bill matches this filter and every one joined to it. */
    public boolean match(DynamicObject bill) {
        if (!matchPath(bill, property.trim().split("\\."), 0, texts())) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.match(bill)) {
                return false;
            }
        }
        return true;
    }

    public static boolean matchAll(DynamicObject bill, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(bill)) {
                    return false;
                }
            }
        }
        return true;
    }

    private Set<String> texts() {
        Collection<?> values;
        if ("in".equalsIgnoreCase(cp) && value instanceof Collection) {
            values = (Collection<?>) value;
        } else if ("in".equalsIgnoreCase(cp) && value != null && value.getClass().isArray()) {
            values = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                ((List<Object>) values).add(Array.get(value, i));
            }
        } else {
            // Every operator other than "in" compares for equality, so ">", "like" or "!=" act as
            // "=". The platform's QFilter applies each operator as written.
            values = Collections.singleton(value);
        }
        Set<String> texts = new HashSet<>();
        for (Object v : values) {
            if (v != null) {
                texts.add(String.valueOf(v));
            }
        }
        return texts;
    }

    /** A path through entry collections matches when any row on it matches. */
    private static boolean matchPath(DynamicObject obj, String[] parts, int index, Set<String> texts) {
        Object v = obj.get(parts[index]);
        if (index == parts.length - 1) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            return v != null && texts.contains(String.valueOf(v));
        }
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (matchPath(row, parts, index + 1, texts)) {
                    return true;
                }
            }
            return false;
        }
        return v instanceof DynamicObject && matchPath((DynamicObject) v, parts, index + 1, texts);
    }
}
