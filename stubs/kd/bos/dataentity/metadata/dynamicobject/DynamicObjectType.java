// Stand-in for the host platform: an entity's or entry's type, knowing every field its objects held.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The property, or null when no object of this type has ever held the field. */
    public synchronized DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public synchronized Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public synchronized void addProperty(String propertyName) {
        properties.computeIfAbsent(propertyName, DynamicProperty::new);
    }

    /** The one type of the entry of that key. */
    public synchronized DynamicObjectType getEntryType(String entryKey) {
        return entryTypes.computeIfAbsent(entryKey, DynamicObjectType::new);
    }
}
