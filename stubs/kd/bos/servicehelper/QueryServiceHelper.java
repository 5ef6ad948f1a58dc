// Stand-in for the host platform: flat query rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * One row per row of the entry collection that a selected field goes through (one per bill when
     * none does); a field's key is its alias, else the path as written.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        String[] fields = selectFields.split(",");
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            String entry = null;
            for (String field : fields) {
                String path = field.trim().split("\\s+")[0];
                int dot = path.indexOf('.');
                if (dot > 0 && bill.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = path.substring(0, dot);
                }
            }
            if (entry == null) {
                rows.add(row(rowType, bill, null, null, fields));
            } else {
                // Every entry row of a matching bill becomes a row, even when a filter names an
                // entry field. The platform's joined query keeps only the entry rows that match.
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                    rows.add(row(rowType, bill, entry, entryRow, fields));
                }
            }
        }
        return rows;
    }

    private static DynamicObject row(DynamicObjectType rowType, DynamicObject bill, String entry,
                                     DynamicObject entryRow, String[] fields) {
        DynamicObject row = new DynamicObject(rowType);
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            String path = words[0];
            Object value = entry != null && path.startsWith(entry + ".")
                    ? entryRow.get(path.substring(entry.length() + 1)) : bill.get(path);
            row.set(words.length > 1 ? words[words.length - 1] : path, value);
        }
        return row;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        // Ignores algoKey and orderBys, so rows come in store order. The platform's query sorts
        // them by orderBys.
        return new DataSet(query(entityName, selectFields, filters));
    }
}
