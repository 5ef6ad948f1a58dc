/*
 * Checks joint plug-ins that turn loaded bill rows into a description of a remote call. Each test
 * saves bills to the in-memory store and has the plug-in load them back, optionally with select
 * fields as the framework sets them. It then calls assembleJointParam and checks the
 * cloud/app/service/method target, the parameter type and the collected ids. The
 * scm.omBusinessTypeIds system property decides which business type ids count as OM, so paired OM
 * and IM plug-ins split the same rows between them. A null from assembleJointParam means no call
 * is built, and the receipt tests also drive callBack and read the stored downstream fields back.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.pur.service.Bills;

class JointPluginsTest {

    /**
     * System property holding OM business type ids, comma separated as the tests set it; tearDown
     * clears it so one test's value cannot reach the next.
     */
    static final String OM_IDS = "scm.omBusinessTypeIds";
    /**
     * Every id is an offset from E, so E + 101 prints as "100000000101", the text form that
     * several assertions expect.
     */
    static final long E = 100000000000L, R1 = E + 1, R2 = E + 2, R3 = E + 3, OM1 = E + 301, OM2 = E + 302,
            IM1 = E + 303, IM2 = E + 304, S1 = E + 601, S2 = E + 602, O1 = E + 701;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(OM_IDS);
    }

    /**
     * Saves each bill and collects its primary key, which the cast requires to be a Long. The
     * plug-in then reads the rows back itself through getDynamicObjects, so the checks see what
     * the plug-in loads rather than the bills passed in.
     */
    static List<DynamicObject> load(AbstractCustomParamPlugin p, String entity, DynamicObject... bills) {
        Long[] ids = new Long[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = (Long) Bills.save(bills[i]).getPkValue();
        }
        p.setEntityNumber(entity);
        return p.getDynamicObjects(ids);
    }

    /** As the framework runs a plug-in whose joint scheme selects these fields. */
    static List<DynamicObject> select(AbstractCustomParamPlugin p, String entity, String fields, DynamicObject... bills) {
        p.setSelectFields(fields);
        return load(p, entity, bills);
    }

    /**
     * Checks the whole target as one string, e.g. mmc/om/OmForSrmService/deleteDownStreamBills;
     * the cast fails if a plug-in returns another argument type.
     */
    static ScMultiCosmicStdParamArgs call(AbstractCustomParamPlugin p, List<DynamicObject> rows, String target) {
        ScMultiCosmicStdParamArgs a = (ScMultiCosmicStdParamArgs) p.assembleJointParam(rows);
        assertEquals(target, a.getCloudId() + "/" + a.getAppId() + "/" + a.getServiceName() + "/" + a.getMethodName());
        return a;
    }

    /**
     * Fetches one parameter when the target is checked elsewhere; it assembles the call again on
     * every use.
     */
    static Object param(AbstractCustomParamPlugin p, List<DynamicObject> rows, String key) {
        return ((ScMultiCosmicStdParamArgs) p.assembleJointParam(rows)).getParamMap().get(key);
    }

    /**
     * Used for IM plug-ins, whose id parameters arrive as JSON array text. Set.copyOf drops order
     * and duplicates and throws if an element is null.
     */
    static <T> Set<T> json(Object text, Class<T> type) {
        return Set.copyOf(JSON.parseArray((String) text, type));
    }

    /**
     * A business type as a referenced object holding only an id, as opposed to a bare id in
     * businesstype.
     */
    static DynamicObject biz(long id) {
        return Bills.bill("bd_biztype", "id", id);
    }

    /**
     * A single row shaped as the framework selects it, with businesstype and poentryid at the top
     * level instead of an entry collection.
     */
    static DynamicObject order(Object bizType, long entry) {
        return Bills.bill("pur_order", "businesstype", bizType, "poentryid", E + entry);
    }

    /** A bill with one materialentry row per value of the field. */
    static DynamicObject entries(DynamicObject bill, String field, Object... values) {
        for (Object value : values) {
            Bills.row(bill, "materialentry", field, value);
        }
        return bill;
    }

    /**
     * Same shape as order, but the entry id sits in entryid, the alias the sale-out plug-ins
     * select.
     */
    static DynamicObject salOut(Object bizType, long entry) {
        return Bills.bill("pur_saloutstock", "businesstype", bizType, "entryid", E + entry);
    }

    /**
     * Each type/id pair adds one row. The number and entry id come from the pair's index i, which
     * steps by 2, so the first row is always D0 with E + 900 and the second is D2 with E + 902.
     */
    static DynamicObject receipt(long id, Object... typeAndIds) {
        DynamicObject b = Bills.bill("pur_modulereceipt", "id", id, "cfmstatus", "B");
        for (int i = 0; i < typeAndIds.length; i += 2) {
            Bills.row(b, "materialentry", "downstreambilltype", typeAndIds[i], "downstreambillid", typeAndIds[i + 1],
                    "downstreambillno", "D" + i, "downstreambillentryid", E + 900 + i);
        }
        return b;
    }

    /**
     * Returns four values per stored row in a fixed order, so a receipt with three rows yields 12
     * values.
     */
    static List<Object> downstream(long id) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject r : Bills.load("pur_modulereceipt", id).getDynamicObjectCollection("materialentry")) {
            for (String f : new String[] {"downstreambilltype", "downstreambillno", "downstreambillid", "downstreambillentryid"}) {
                values.add(r.get(f));
            }
        }
        return values;
    }

    static MultiDataHandleResult result(boolean success, List<DynamicObject> rows) {
        MultiDataHandleResult r = new MultiDataHandleResult();
        r.setSuccess(success);
        r.setDynamicObjects(rows);
        return r;
    }

    @Test
    void receiptUnConfirmDeletesDownstreamBillsAndClearsRowsOnSuccess() {
        // R3 is stored but never handed to the plug-in, so its downstream data must survive the
        // callback.
        Bills.save(receipt(R3, "om_a", E + 103));
        var p = new PurModuleReceiptUnConfirmStdForOmSelfPlugin();
        var rows = load(p, "pur_modulereceipt",
                receipt(R1, "om_a", E + 101, "om_a", E + 101, "om_b", E + 102), receipt(R2, null, null));
        assertEquals(3, rows.size());
        var a = call(p, rows, "mmc/om/OmForSrmService/deleteDownStreamBills");
        assertEquals(MServiceParamType.GATHERMAP, a.getParamType());
        // Ids are grouped by downstream bill type, as text and deduplicated: the two om_a rows
        // with E + 101 give one entry. The untyped row of R2 adds no key.
        assertEquals(Map.of("om_a", Set.of("100000000101"), "om_b", Set.of("100000000102")),
                a.getParamMap().get("downStreamBills"));
        // On success, every downstream field of R1 and R2 is expected to be cleared, while R3
        // keeps its own values.
        p.callBack(result(true, rows));
        assertEquals(12, downstream(R1).size());
        assertTrue(downstream(R1).stream().allMatch(Objects::isNull));
        assertTrue(downstream(R2).stream().allMatch(Objects::isNull));
        assertEquals(List.of("om_a", "D0", E + 103, E + 900), downstream(R3));
    }

    @Test
    void failedCallbackKeepsDownstreamData() {
        var p = new PurModuleReceiptUnConfirmStdForOmSelfPlugin();
        // A failed result is expected to leave R1's downstream fields exactly as stored.
        p.callBack(result(false, load(p, "pur_modulereceipt", receipt(R1, "om_a", E + 101))));
        assertEquals(List.of("om_a", "D0", E + 101, E + 900), downstream(R1));
    }

    @Test
    void orderTriggerSendsDistinctManufacturingEntryIdsOfOrderRows() {
        var p = new PurOrderTriggerModuleListStdForOmSelfPlugin();
        // Five rows in all, one per value: 201 twice, then 202, an empty string and null. Only E +
        // 201 and E + 202 reach the call, as Longs, so duplicates, blanks and nulls are dropped.
        var rows = select(p, "pur_order", "materialentry.mftorderentryid mftorderentryid",
                entries(Bills.bill("pur_order"), "mftorderentryid", "100000000201", "100000000201"),
                entries(Bills.bill("pur_order"), "mftorderentryid", "100000000202", "", null));
        var a = call(p, rows, "mmc/om/MftstockAutoPushService/mftstockAutoPushByOrderEntryIds");
        assertEquals(MServiceParamType.GATHERMAP, a.getParamType());
        assertEquals(Set.of(E + 201, E + 202), a.getParamMap().get("orderEntryIds"));
        // The last two rows hold only the blank and the null id, so nothing is left to send and no
        // call is built.
        assertNull(p.assembleJointParam(rows.subList(3, 5)));
    }

    @Test
    void storedOrderRowsGoToOmOrImByTheirOrdersBusinessType() {
        // Only OM1 counts as OM here, so the bill typed IM1 goes to the IM plug-in instead.
        System.setProperty(OM_IDS, "" + OM1);
        String fields = "businesstype,materialentry.poentryid poentryid";
        DynamicObject[] bills = {entries(Bills.bill("pur_order", "businesstype", biz(OM1)), "poentryid", E + 401, E + 402),
                entries(Bills.bill("pur_order", "businesstype", biz(IM1)), "poentryid", E + 403)};
        var om = new PurQueryStockBasicQtyOrderRowForCosmicStdByOmPlugin();
        var a = call(om, select(om, "pur_order", fields, bills), "mmc/om/OmForSrmService/getInWarehouseBaseQtyByMainBillId");
        assertEquals(Set.of(E + 401, E + 402), a.getParamMap().get("coreBillEntryIds"));
        var im = new PurQueryStockBasicQtyOrderRowForCosmicStdPlugin();
        // Both plug-ins read the same bills. The OM one passes a set of Longs and the IM one a
        // JSON array, which json parses for comparison.
        var b = call(im, select(im, "pur_order", fields, bills), "scmc/im/PoToReceiveBotpService/getMainSumBaseQty");
        assertEquals(Set.of(E + 403), json(b.getParamMap().get("coreBillEntryIds"), Long.class));
    }

    @Test
    void orderRowsSplitByBusinessTypeIdOrObject() {
        // The business type may be a bare id or a referenced object. The untyped row 405 is
        // expected to reach neither plug-in, as the null results below confirm.
        System.setProperty(OM_IDS, OM1 + "," + OM2);
        var om = new PurQueryStockBasicQtyOrderRowForCosmicStdByOmPlugin();
        var im = new PurQueryStockBasicQtyOrderRowForCosmicStdPlugin();
        var rows = List.of(order(OM1, 401), order(biz(OM2), 402), order(IM1, 403), order(biz(IM2), 404),
                order(null, 405));
        assertEquals(Set.of(E + 401, E + 402), param(om, rows, "coreBillEntryIds"));
        assertEquals(Set.of(E + 403, E + 404), json(param(im, rows, "coreBillEntryIds"), Long.class));
        assertNull(om.assembleJointParam(rows.subList(2, 5)));
        assertNull(im.assembleJointParam(List.of(rows.get(0), rows.get(1), rows.get(4))));
        // An empty property leaves no OM ids. The OM plug-in builds nothing, and the IM plug-in
        // takes every typed row but still not 405.
        System.setProperty(OM_IDS, "");
        assertNull(om.assembleJointParam(rows));
        assertEquals(Set.of(E + 401, E + 402, E + 403, E + 404), json(param(im, rows, "coreBillEntryIds"), Long.class));
    }

    @Test
    void storedSaleOutRowsGoToOmOrImByTheirBillsBusinessType() {
        System.setProperty(OM_IDS, "" + OM1);
        // materialentry.id is selected under the alias entryid, the same field name salOut builds
        // directly.
        String fields = "businesstype,materialentry.id entryid";
        DynamicObject[] bills = {entries(Bills.bill("pur_saloutstock", "businesstype", biz(OM1)), "id", E + 501, E + 502),
                entries(Bills.bill("pur_saloutstock", "businesstype", biz(IM1)), "id", E + 503)};
        var om = new PurQueryStockBasicQtySalStockRowForCosmicByOmStdPlugin();
        var a = call(om, select(om, "pur_saloutstock", fields, bills), "mmc/om/OmForSrmService/getStockSumBaseQty");
        assertEquals(Set.of("100000000501", "100000000502"), a.getParamMap().get("salOutStockEntryIds"));
        var im = new PurQueryStockBasicQtySalStockRowForCosmicStdPlugin();
        var b = call(im, select(im, "pur_saloutstock", fields, bills), "scmc/im/PoToReceiveBotpService/getStockSumBaseQty");
        assertEquals(Set.of("100000000503"), json(b.getParamMap().get("salOutStockEntryIds"), String.class));
    }

    @Test
    void saleOutRowsSplitByBusinessTypeObject() {
        // Unlike the order plug-ins, the sale-out IM plug-in is expected to take the untyped row
        // 504, and both sides pass ids as text.
        System.setProperty(OM_IDS, OM1 + "," + OM2);
        var om = new PurQueryStockBasicQtySalStockRowForCosmicByOmStdPlugin();
        var im = new PurQueryStockBasicQtySalStockRowForCosmicStdPlugin();
        var rows = List.of(salOut(biz(OM1), 501), salOut(biz(OM2), 502), salOut(biz(IM1), 503),
                salOut(null, 504));
        assertEquals(Set.of("100000000501", "100000000502"), param(om, rows, "salOutStockEntryIds"));
        assertEquals(Set.of("100000000503", "100000000504"), json(param(im, rows, "salOutStockEntryIds"), String.class));
        assertNull(om.assembleJointParam(rows.subList(2, 4)));
        // OM-only rows give the IM plug-in nothing, and IM and untyped rows give the OM plug-in
        // nothing.
        assertNull(im.assembleJointParam(rows.subList(0, 2)));
        System.setProperty(OM_IDS, "");
        assertNull(om.assembleJointParam(rows));
    }

    @Test
    void oneSupplierOrgKeyPerPair() {
        var p = new PurSaloutstockGetWarehouseBySupplierIdForOmSelfPlugin();
        // Two bills reference the same supplier and org objects, while a third uses the bare ids
        // S2 and O1. Keys are built as supplierId-orgId, and the repeated pair appears once.
        DynamicObject supplier = Bills.bill("bd_supplier", "id", S1), org = Bills.bill("bos_org", "id", O1);
        var rows = load(p, "pur_saloutstock", Bills.bill("pur_saloutstock", "supplier", supplier, "org", org),
                Bills.bill("pur_saloutstock", "supplier", supplier, "org", org),
                Bills.bill("pur_saloutstock", "supplier", S2, "org", O1));
        var a = call(p, rows, "mmc/om/OmForSrmService/getWarehouseBySupplierIdAndOrg");
        assertEquals(MServiceParamType.GATHERMAP, a.getParamType());
        assertEquals(Set.of(S1 + "-" + O1, S2 + "-" + O1), a.getParamMap().get("supplierIdAndOrgId"));
    }

    @Test
    void emptyRowsGiveNoCall() {
        // Every plug-in is expected to return null for an empty row list; the class name labels a
        // failure.
        for (AbstractCustomParamPlugin p : List.of(new PurModuleReceiptUnConfirmStdForOmSelfPlugin(),
                new PurOrderTriggerModuleListStdForOmSelfPlugin(), new PurQueryStockBasicQtyOrderRowForCosmicStdByOmPlugin(),
                new PurQueryStockBasicQtyOrderRowForCosmicStdPlugin(), new PurQueryStockBasicQtySalStockRowForCosmicByOmStdPlugin(),
                new PurQueryStockBasicQtySalStockRowForCosmicStdPlugin(), new PurSaloutstockGetWarehouseBySupplierIdForOmSelfPlugin())) {
            assertNull(p.assembleJointParam(List.of()), p.getClass().getSimpleName());
        }
    }
}
