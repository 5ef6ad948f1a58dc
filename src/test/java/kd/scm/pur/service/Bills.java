/*
 * Builds fixture bills for the service tests. bill() creates an object of the named entity through
 * BusinessDataServiceHelper, and row() appends a row to a named entry collection of a bill or of
 * another row. Both set fields from alternating name/value arguments, and save and load pass
 * straight through to MemoryStore.
 */
package kd.scm.pur.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

/**
 * Test fixture: builds bills and entry rows from field/value pairs and saves them into the stand-in store.
 */
public final class Bills {

    private Bills() {
    }

    public static DynamicObject bill(String entity, Object... fieldValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    /**
     * The row type is taken from the collection itself, so this works for sub-entries of a row
     * too. The returned row can then be passed back in to nest rows further.
     */
    public static DynamicObject row(DynamicObject bill, String entryKey, Object... fieldValues) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        DynamicObject row = set(new DynamicObject(rows.getDynamicObjectType()), fieldValues);
        rows.add(row);
        return row;
    }

    public static DynamicObject save(DynamicObject bill) {
        return MemoryStore.save(bill);
    }

    public static DynamicObject load(String entity, Object pk) {
        return MemoryStore.get(entity, pk);
    }

    /**
     * Field names must be Strings. An odd argument count throws ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }
}
