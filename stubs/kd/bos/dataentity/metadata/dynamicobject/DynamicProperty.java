// Stand-in for the host platform: one field of a type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getValue(Object obj) {
        return ((DynamicObject) obj).get(name);
    }

    public void setValue(Object obj, Object value) {
        ((DynamicObject) obj).set(name, value);
    }
}
