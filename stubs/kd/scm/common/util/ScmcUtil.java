// Stand-in for the shared supply-chain library: writes stock-in quantities back to the orders.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public class ScmcUtil {

    /** "audit" moves the rows' qty into suminstockqty and out of uninstockqty of the order rows; "delete" the reverse. */
    public static void writeBackData(DynamicObject[] bills, String status) {
        Map<String, BigDecimal> qtys = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                qtys.merge(row.getString("poentryid"), row.getBigDecimal("qty"), BigDecimal::add);
            }
        }
        BigDecimal sign = "audit".equals(status) ? BigDecimal.ONE : BigDecimal.ONE.negate();
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "materialentry.poentryid",
                new QFilter[] {new QFilter("materialentry.poentryid", "in", qtys.keySet())});
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = qtys.get(row.getString("poentryid"));
                if (qty != null) {
                    row.set("suminstockqty", row.getBigDecimal("suminstockqty").add(qty.multiply(sign)));
                    row.set("uninstockqty", row.getBigDecimal("uninstockqty").subtract(qty.multiply(sign)));
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(orders);
    }
}
