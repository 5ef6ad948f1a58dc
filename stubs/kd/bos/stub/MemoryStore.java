// Stand-in for the host platform: the in-memory store that holds every entity's bills.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Bills keyed by entity name and id text. Saving stores deep copies, loading hands out deep
 * copies; referenced objects are kept as they are.
 */
public final class MemoryStore {

    private static final long FIRST_ID = 400_000_000_000L;
    private static final AtomicLong SEQUENCE = new AtomicLong(FIRST_ID);
    private static final Map<String, Map<String, DynamicObject>> BILLS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Map<String, Object>> CACHES = new HashMap<>();

    private MemoryStore() {
    }

    /** Empties the store, the entity types, the app caches and the id sequence (for tests). */
    public static synchronized void reset() {
        BILLS.clear();
        TYPES.clear();
        CACHES.clear();
        SEQUENCE.set(FIRST_ID);
    }

    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    public static synchronized Map<String, Object> cache(String region) {
        return CACHES.computeIfAbsent(region, k -> new HashMap<>());
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized DynamicObject save(DynamicObject bill) {
        assignIds(bill);
        BILLS.computeIfAbsent(bill.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(String.valueOf(bill.getPkValue()), copy(bill));
        return bill;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject bill = bills(entity).get(String.valueOf(pk));
        return bill == null ? null : copy(bill);
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return bills(entity).remove(String.valueOf(pk)) != null;
    }

    /** Copies of every stored bill of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject bill : bills(entity).values()) {
            list.add(copy(bill));
        }
        return list;
    }

    /** Copies of every stored bill of every entity. */
    public static synchronized List<DynamicObject> all() {
        List<DynamicObject> list = new ArrayList<>();
        for (String entity : new ArrayList<>(BILLS.keySet())) {
            list.addAll(all(entity));
        }
        return list;
    }

    private static Map<String, DynamicObject> bills(String entity) {
        return BILLS.getOrDefault(entity, new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.get("id") == null) {
            obj.set("id", nextId());
        }
        for (DynamicObjectCollection rows : collections(obj)) {
            for (DynamicObject row : rows) {
                assignIds(row);
            }
        }
    }

    /** The entry collections that the object holds. */
    public static List<DynamicObjectCollection> collections(DynamicObject obj) {
        List<DynamicObjectCollection> list = new ArrayList<>();
        for (DynamicProperty property : properties(obj)) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                list.add((DynamicObjectCollection) value);
            }
        }
        return list;
    }

    private static Collection<DynamicProperty> properties(DynamicObject obj) {
        return new ArrayList<>(obj.getDynamicObjectType().getProperties());
    }

    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (DynamicProperty property : properties(src)) {
            String name = property.getName();
            Object value = src.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
            } else if (value != null) {
                copy.set(name, value);
            }
        }
        return copy;
    }
}
