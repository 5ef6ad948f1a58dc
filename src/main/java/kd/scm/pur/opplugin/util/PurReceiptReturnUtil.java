/*
 * Writes receipt-return quantities back to purchase orders by delegating to the shared order
 * write-back with the sumrecretqty field.
 */
package kd.scm.pur.opplugin.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购退料回写采购订单
 */
public final class PurReceiptReturnUtil {

    private PurReceiptReturnUtil() {
    }

    /**
     * 采购退料回写采购订单的已退货数量
     */
    public static void writeBackPoSumRecRetQty(List<DynamicObject> bills, Boolean isAdd) {
        PurReturnUtil.writeBackPoQty(bills, "sumrecretqty", isAdd);
    }
}
