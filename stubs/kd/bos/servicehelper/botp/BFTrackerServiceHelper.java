// Stand-in for the host platform: BOTP links read from the target rows' srcbilltype, srcbillid and srcentryid.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.stub.MemoryStore;

public class BFTrackerServiceHelper {

    /** Links from the given source bills' rows to the rows of any stored bill. */
    public static List<BFRow> loadTargetRowIds(String srcEntityNumber, String srcEntryKey, Long[] srcBillIds,
                                               Long[] srcEntryIds, OperateOption option) {
        Set<String> bills = texts(srcBillIds);
        Set<String> entries = texts(srcEntryIds);
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject bill : MemoryStore.all()) {
            for (DynamicObjectCollection entry : MemoryStore.collections(bill)) {
                for (DynamicObject row : entry) {
                    if (srcEntityNumber.equals(row.getString("srcbilltype"))
                            && bills.contains(row.getString("srcbillid")) && entries.contains(row.getString("srcentryid"))) {
                        rows.add(new BFRow(new BFRowId(row.getLong("srcentryid")), new BFRowId(row.getLong("id"))));
                    }
                }
            }
        }
        return rows;
    }

    /** Target entity name to the ids of its bills that hold a row linked to one of the source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntityNumber, Long[] srcBillIds) {
        Set<String> bills = texts(srcBillIds);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject bill : MemoryStore.all()) {
            for (DynamicObjectCollection entry : MemoryStore.collections(bill)) {
                for (DynamicObject row : entry) {
                    if (srcEntityNumber.equals(row.getString("srcbilltype")) && bills.contains(row.getString("srcbillid"))) {
                        targets.computeIfAbsent(bill.getDynamicObjectType().getName(), k -> new HashSet<>())
                                .add(bill.getLong("id"));
                    }
                }
            }
        }
        return targets;
    }

    private static Set<String> texts(Long[] ids) {
        return Arrays.stream(ids).map(String::valueOf).collect(Collectors.toSet());
    }
}
