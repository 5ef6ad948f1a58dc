/*
 * Adds returned quantities to, or subtracts them from, purchase-order entries. writeBackPoQty sums
 * each materialentry qty per poentryid across all the given bills, signed by isAdd. It then loads
 * the orders holding those ids, adds each sum to the named field and saves.
 * writeBackPoSumReturnQty and the receipt-return util differ only in the field they pass.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 采购退货回写采购订单
 */
public final class PurReturnUtil {

    private PurReturnUtil() {
    }

    /**
     * 采购退货回写采购订单已退库数量
     */
    public static void writeBackPoSumReturnQty(DynamicObject[] bills, Boolean isAdd) {
        writeBackPoQty(Arrays.asList(bills), "sumreturnqty", isAdd);
    }

    /**
     * 每行数量按 poentryid 加到（isAdd）或减出订单分录的 field
     */
    static void writeBackPoQty(Collection<DynamicObject> bills, String field, boolean isAdd) {
        Map<String, BigDecimal> qtys = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = row.getBigDecimal("qty");
                // Sums are per poentryid across all bills: rows of 3 and 2 for one entry with
                // isAdd false give -5, taking sumreturnqty from 7 to 2.
                qtys.merge(row.getString("poentryid"), isAdd ? qty : qty.negate(), BigDecimal::add);
            }
        }
        // Only orders with an entry in the summed ids are loaded, selecting just poentryid and the
        // target field.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "materialentry.poentryid,materialentry." + field,
                new QFilter[] {new QFilter("materialentry.poentryid", "in", qtys.keySet())});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // Order rows with no summed quantity keep their value.
                BigDecimal qty = qtys.get(row.getString("poentryid"));
                if (qty != null) {
                    row.set(field, row.getBigDecimal(field).add(qty));
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(orders);
    }
}
