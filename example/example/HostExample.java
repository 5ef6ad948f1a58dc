// The start: does the host platform's part on a few bills saved into the stand-in store.
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.service.VerifyService;
import kd.scm.pur.service.jointplugin.PurSaloutstockGetWarehouseBySupplierIdForOmSelfPlugin;

public class HostExample {

    public static void main(String[] args) throws Exception {
        // Lowers the root logger to WARNING, so the INFO and FINE messages that the Log stub sends
        // through java.util.logging are not printed and the output holds only the result lines.
        Logger.getLogger("").setLevel(Level.WARNING);
        closeOrder();
        verify();
        assembleJointCall();
    }

    /** 1. Another app closes one of two orders and one of its rows through the dispatcher. */
    private static void closeOrder() throws Exception {
        // Both orders start in billstatus C and every row starts in entrystatus A. PO-0001 gets
        // rows 100000000011 and 100000000012, and PO-0002 gets the single row 100000000021.
        DynamicObject first = order("PO-0001", 100000000001L, 100000000011L, 100000000012L);
        DynamicObject second = order("PO-0002", 100000000002L, 100000000021L);
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] {first, second});

        // Each key of param is a bill's id text and maps to its close data. Here "100000000001" is
        // PO-0001's pobillid, and the entry key "100000000011" names its first row. PO-0002 has no
        // key, so the printout lists it beside PO-0001 for comparison.
        Map<String, Object> closeInfo = new HashMap<>();
        closeInfo.put("closeStatus", "0");
        closeInfo.put("closer", "100000000099");
        closeInfo.put("alertDate", "2026-12-18 09:30:00");
        closeInfo.put("100000000011", "0");
        Map<String, Object> param = new HashMap<>();
        param.put("100000000001", closeInfo);
        // Through the DispatchServiceHelper stub, this builds the class name
        // kd.scm.pur.service.BillGenericService by dropping the leading I. It then calls that
        // class's public updatePurCloseStatus that takes one argument, passing param.
        Object result = DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                "updatePurCloseStatus", param);
        System.out.println("1. updatePurCloseStatus -> " + result);
        // Reloads both orders from the store by pk, so the lines printed show what was saved after
        // the call rather than the objects built above.
        for (DynamicObject order : BusinessDataServiceHelper.load(new Object[] {first.getPkValue(), second.getPkValue()},
                first.getDynamicObjectType())) {
            StringBuilder rows = new StringBuilder();
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // Prints each row as poentryid=entrystatus, so a change to a single row stays
                // visible next to its sibling.
                rows.append(' ').append(row.getString("poentryid")).append('=').append(row.getString("entrystatus"));
            }
            System.out.println("   " + order.getString("billno") + " billstatus " + order.getString("billstatus")
                    + ", closedate " + order.get("closedate") + ", rows" + rows);
        }
    }

    /**
     * Builds an unsaved pur_order with one materialentry row per poentryid, and every row carries
     * the same pobillid. With no poentryids the order has no rows.
     */
    private static DynamicObject order(String billno, long pobillid, long... poentryids) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", billno);
        order.set("billstatus", "C");
        for (long poentryid : poentryids) {
            // The row's type is taken from the entry collection, so rows are built for the
            // materialentry type and not for the order's own type.
            DynamicObject row = new DynamicObject(order.getDynamicObjectCollection("materialentry").getDynamicObjectType());
            row.set("pobillid", pobillid);
            row.set("poentryid", poentryid);
            row.set("entrystatus", "A");
            order.getDynamicObjectCollection("materialentry").add(row);
        }
        return order;
    }

    /** 2. The transaction framework runs the verify step on two verify rows of one payable entry. */
    private static void verify() throws Exception {
        // The single row's srcentryid 100000000301 equals the entrypk that verifyRow puts on every
        // verify row. It starts with 10 unmatched in both quantity and base quantity.
        DynamicObject instock = BusinessDataServiceHelper.newDynamicObject("pur_instock");
        instock.set("billno", "IN-0001");
        DynamicObject row = new DynamicObject(instock.getDynamicObjectCollection("materialentry").getDynamicObjectType());
        row.set("srcentryid", 100000000301L);
        row.set("unmatchqty", new BigDecimal("10"));
        row.set("unmatchbaseqty", new BigDecimal("10"));
        instock.getDynamicObjectCollection("materialentry").add(row);
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] {instock});

        // Two verify rows on the same payable entry, with quantities 2 and 3, together 5 of the
        // row's 10.
        List<Map<String, Object>> disposeList = new ArrayList<>();
        disposeList.add(verifyRow("2"));
        disposeList.add(verifyRow("3"));
        CommonParam commonParam = new CommonParam();
        commonParam.put("isverify", true);
        commonParam.put("disposelist", disposeList);
        // In the BaseECService stub, execute hands straight on to doExecute with the null given
        // here as lastReturn.
        Object response = new VerifyService().execute(commonParam, null);
        // Reloads the bill so the value printed is the one stored after execute. The "10 ->" in
        // the label is the starting value set above, not a value that was read.
        DynamicObject after = BusinessDataServiceHelper.loadSingle(instock.getPkValue(), "pur_instock");
        System.out.println("2. VerifyService.execute -> " + response + ", IN-0001 unmatchqty 10 -> "
                + after.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("unmatchqty"));
    }

    /**
     * Every verify row names bill pk 100000000201 and entry pk 100000000301, so only the quantity
     * differs. It is passed as a String for both verifyqty and verifybaseqty.
     */
    private static Map<String, Object> verifyRow(String qty) {
        Map<String, Object> verifyRow = new HashMap<>();
        verifyRow.put("entity", "ap_finapbill");
        verifyRow.put("pk", 100000000201L);
        verifyRow.put("entrypk", 100000000301L);
        verifyRow.put("verifyrelation", "appurin");
        verifyRow.put("verifyqty", qty);
        verifyRow.put("verifybaseqty", qty);
        return verifyRow;
    }

    /** 3. The joint framework asks a plug-in for the OM call on two sale-out bills. */
    private static void assembleJointCall() {
        // Two sale-out bills with different suppliers but the same org.
        DynamicObject first = BusinessDataServiceHelper.newDynamicObject("pur_saloutstock");
        first.set("supplier", 100000000501L);
        first.set("org", 100000000601L);
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("pur_saloutstock");
        second.set("supplier", 100000000502L);
        second.set("org", 100000000601L);
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] {first, second});

        PurSaloutstockGetWarehouseBySupplierIdForOmSelfPlugin plugin = new PurSaloutstockGetWarehouseBySupplierIdForOmSelfPlugin();
        plugin.setEntityNumber("pur_saloutstock");
        // The casts need both pk values to be Long objects; any other type throws
        // ClassCastException here.
        List<DynamicObject> rows = plugin.getDynamicObjects(new Long[] {(Long) first.getPkValue(), (Long) second.getPkValue()});
        System.out.println("3. assembleJointParam -> " + plugin.assembleJointParam(rows));
    }
}
