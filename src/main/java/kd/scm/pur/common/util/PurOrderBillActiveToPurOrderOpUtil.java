/*
 * Copies an activated ERP order onto its collaborative order and recomputes that order's logistics
 * status. updatepurorder first copies header fields by name. It then copies each billentry row
 * onto the materialentry row whose poentryid equals that row's pk. updateOrderLogstatus derives
 * logstatus from delivered versus ordered quantities and saves the order.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 订单变更生效后更新协同订单
 */
public final class PurOrderBillActiveToPurOrderOpUtil {

    /**
     * These names are never copied, so the collaborative order keeps its own pk and bill number.
     */
    private static final Set<String> NOT_UPDATED = Set.of("id", "billno");

    private PurOrderBillActiveToPurOrderOpUtil() {
    }

    /**
     * 按主键取协同订单，没有时返回 null
     */
    public static DynamicObject[] getAvailableOrderS(List<Long> orderPks, String selectFields) {
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", selectFields,
                new QFilter[] {new QFilter("id", "in", orderPks)});
        // No hit gives null rather than an empty array, so callers must check for null.
        return orders.length == 0 ? null : orders;
    }

    /**
     * 单据头取订单也有的字段，分录取 id 等于订单分录 poentryid 的 billentry 行
     */
    public static void updatepurorder(DynamicObject bill, DynamicObject order) {
        // Header values are copied before the rows; the entry collection itself is skipped by
        // copyFields and handled by the loop below.
        copyFields(bill, order);
        DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject orderEntry : order.getDynamicObjectCollection("materialentry")) {
            for (DynamicObject billEntry : billEntries) {
                // The bill entry pk is compared as text with the order row's poentryid; order rows
                // without a matching entry are left as they were.
                if (String.valueOf(billEntry.getPkValue()).equals(orderEntry.getString("poentryid"))) {
                    copyFields(billEntry, orderEntry);
                }
            }
        }
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        DynamicObjectType toType = to.getDynamicObjectType();
        for (DynamicProperty property : new ArrayList<>(from.getDynamicObjectType().getProperties())) {
            String name = property.getName();
            Object value = from.get(name);
            // A property is copied only when the target type has one of the same name and the
            // value is not an entry collection; for example, totalamount on the ERP header
            // overwrites the order's totalamount.
            if (!NOT_UPDATED.contains(name) && toType.getProperty(name) != null
                    && !(value instanceof DynamicObjectCollection)) {
                to.set(name, value);
            }
        }
    }

    /**
     * 按分录已发货数量更新物流状态：A 未发货，B 部分发货，C 全部发货；并保存订单
     */
    public static void updateOrderLogstatus(DynamicObject order) {
        boolean anyDelivered = false;
        boolean allDelivered = true;
        for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
            BigDecimal delivered = entry.getBigDecimal("sumdeliverqty");
            // Any row with a positive delivered quantity sets anyDelivered; every row must have
            // delivered at least its qty to keep allDelivered.
            anyDelivered |= delivered.signum() > 0;
            allDelivered &= delivered.compareTo(entry.getBigDecimal("qty")) >= 0;
        }
        // Delivered 4 and 0 of 10 each gives B, 10 and 12 of 10 gives C, and 0 and 0 gives A; an
        // order with no rows also gets A.
        order.set("logstatus", !anyDelivered ? "A" : allDelivered ? "C" : "B");
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] {order});
    }
}
