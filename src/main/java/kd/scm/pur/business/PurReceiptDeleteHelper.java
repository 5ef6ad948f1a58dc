package kd.scm.pur.business;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 清除发货单分录上自动生成的下游单号
 */
public final class PurReceiptDeleteHelper {

    private PurReceiptDeleteHelper() {
    }

    /**
     * 清除自动生成的收料通知单号
     */
    public static void cleanAutoReceiveBillNo(Set<String> billnos) {
        cleanBillNo("autorecbillno", billnos);
    }

    /**
     * 清除自动生成的验收单号
     */
    public static void cleanAutoAcceptBillNo(Set<String> billnos) {
        cleanBillNo("autoacceptbillno", billnos);
    }

    private static void cleanBillNo(String field, Set<String> billnos) {
        // Only bills with at least one entry whose field is among billnos are loaded, and only
        // that entry field is selected.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pur_saloutstock", "materialentry." + field,
                new QFilter[] {new QFilter("materialentry." + field, "in", billnos)});
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                // The filter selects whole bills, so each row is checked again; rows holding other
                // numbers keep them.
                if (billnos.contains(entry.getString(field))) {
                    entry.set(field, "");
                }
            }
        }
        // Every loaded bill is saved through the store helper, including when the array is empty.
        SRMStoreDataTraceHelper.saveStoreData(bills);
    }
}
