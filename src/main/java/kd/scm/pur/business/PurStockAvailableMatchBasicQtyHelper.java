/*
 * Finds stock rows that have a source entry and reads the unverified quantities of those source
 * entries. assembleJointBill keeps the rows with a non-blank srcentryid. getErpMatchBasicQty then
 * loads the bill type named by params' srcbilltype and maps each matching source entry id, as
 * text, to its unverifyqty and unverifybaseqty.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 入库单、退库单的未核销数量取自来源单据
 */
public final class PurStockAvailableMatchBasicQtyHelper {

    private PurStockAvailableMatchBasicQtyHelper() {
    }

    /**
     * 有来源分录的行
     */
    public static List<DynamicObject> assembleJointBill(Collection<DynamicObject> rows) {
        List<DynamicObject> jointRows = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Rows whose srcentryid is null, empty or only whitespace are dropped.
            if (StringUtils.isNotBlank(row.getString("srcentryid"))) {
                jointRows.add(row);
            }
        }
        return jointRows;
    }

    /**
     * 来源单据（params 的 srcbilltype）分录的未核销数量，按来源分录 id 文本
     */
    public static Map<String, Map<String, BigDecimal>> getErpMatchBasicQty(List<DynamicObject> rows, Map<String, String> params) {
        // The set drops duplicates: three rows that point at one source entry give a single id.
        Set<String> srcEntryIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            srcEntryIds.add(row.getString("srcentryid"));
        }
        Map<String, Map<String, BigDecimal>> result = new HashMap<>(rows.size());
        // The filter picks whole bills that contain any wanted entry, so the entries are checked
        // again below.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(params.get("srcbilltype"),
                "billentry.id,billentry.unverifyqty,billentry.unverifybaseqty",
                new QFilter[] {new QFilter("billentry.id", "in", srcEntryIds)});
        for (DynamicObject srcBill : srcBills) {
            for (DynamicObject entry : srcBill.getDynamicObjectCollection("billentry")) {
                // The pk is turned into text to compare it with the srcentryid strings; for
                // example, 100000000301 becomes "100000000301".
                String entryId = String.valueOf(entry.getPkValue());
                if (srcEntryIds.contains(entryId)) {
                    Map<String, BigDecimal> qty = new HashMap<>(2);
                    qty.put("unverifyqty", entry.getBigDecimal("unverifyqty"));
                    qty.put("unverifybaseqty", entry.getBigDecimal("unverifybaseqty"));
                    // Ids that match no loaded source entry are absent from the result rather than
                    // mapped to zero.
                    result.put(entryId, qty);
                }
            }
        }
        return result;
    }
}
