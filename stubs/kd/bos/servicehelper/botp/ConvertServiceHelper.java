// Stand-in for the host platform: a BOTP push that copies selected source rows into new target bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class ConvertServiceHelper {

    private static final Set<String> NOT_COPIED = Set.of("id", "billno", "billstatus");

    /** One unsaved target bill per selected source bill, holding copies of the selected rows linked to them. */
    public static ConvertOperationResult push(PushArgs args) {
        // The rule id and report flag are ignored, and fields are copied by name, leaving out id,
        // billno and billstatus. The platform's push instead maps fields as its convert rule sets
        // out.
        String source = args.getSourceEntityNumber();
        Map<String, DynamicObject> targets = new LinkedHashMap<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            Object pk = selected.getPrimaryKeyValue();
            DynamicObject bill = MemoryStore.get(source, pk);
            if (bill == null) {
                return new ConvertOperationResult(new ArrayList<>(), source + " " + pk + " does not exist");
            }
            DynamicObject target = targets.computeIfAbsent(String.valueOf(pk), k -> header(bill, args.getTargetEntityNumber()));
            String entryKey = selected.getEntryEntityKey();
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(selected.getEntryPrimaryKeyValue()))) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(entryKey);
                    DynamicObject copy = copyFields(row, new DynamicObject(rows.getDynamicObjectType()));
                    copy.set("srcbilltype", source);
                    copy.set("srcbillid", bill.getPkValue());
                    copy.set("srcentryid", row.getPkValue());
                    rows.add(copy);
                }
            }
        }
        return new ConvertOperationResult(new ArrayList<>(targets.values()), null);
    }

    private static DynamicObject header(DynamicObject bill, String targetEntity) {
        return copyFields(bill, BusinessDataServiceHelper.newDynamicObject(targetEntity));
    }

    private static DynamicObject copyFields(DynamicObject from, DynamicObject to) {
        for (DynamicProperty property : new ArrayList<>(from.getDynamicObjectType().getProperties())) {
            Object value = from.get(property.getName());
            if (!NOT_COPIED.contains(property.getName()) && value != null && !(value instanceof DynamicObjectCollection)) {
                to.set(property.getName(), value);
            }
        }
        return to;
    }
}
