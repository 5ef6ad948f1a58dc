// Stand-in for the host platform: loads whole bills from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MemoryStore.type(entityName));
    }

    /** The stored bills whose id is among the pks, each once. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Set<String> seen = new LinkedHashSet<>();
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.get(type.getName(), pk);
            if (bill != null && seen.add(String.valueOf(pk))) {
                list.add(bill);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The stored bills matching the filters; the selected fields are not needed, whole copies come back. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject bill : MemoryStore.all(entityName)) {
            if (QFilter.matchAll(bill, filters)) {
                list.add(bill);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject bill : load(entityName, null, filters)) {
            map.put(bill.getPkValue(), bill);
        }
        return map;
    }

    /** References are stored whole, so there is nothing to fill. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
