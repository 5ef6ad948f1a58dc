/*
 * Tests the bill service against an in-memory store that is reset before each test, while the
 * system properties the tests set are cleared after each test. Fixtures are built with the Bills
 * helpers: bill creates an object with header fields, row adds an entry row, save stores it and pk
 * returns the stored key. Each test calls one or two service methods and then reloads bills to
 * check what was written. The checks include the success-false answers the service gives for bad
 * parameters instead of throwing.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.Bills.bill;
import static kd.scm.pur.service.Bills.load;
import static kd.scm.pur.service.Bills.row;
import static kd.scm.pur.service.Bills.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;

class BillGenericServiceTest {

    /**
     * CH, ERP and CE name system properties whose values change the service's answers; tearDown
     * clears all three so one test's settings do not reach the next.
     */
    private static final String CH = "scm.jointDataChannelId", ERP = "scm.erpConfig", CE = "eae607fb000143ac.connecterp";
    /**
     * An id that no test saves, used to reach the not-found paths.
     */
    private static final Long MISSING = 100000000999L;
    private final BillGenericService svc = new BillGenericService();

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(CH);
        System.clearProperty(ERP);
        System.clearProperty(CE);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, Object> map(Object... kv) {
        // A raw map lets keys of any type, such as Long pks or strings, pair with values in
        // argument order; an odd number of arguments throws on the last key.
        Map m = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Object pk(DynamicObject b) {
        return save(b).getPkValue();
    }

    private static BigDecimal num(DynamicObject b, String entry, int i, String f) {
        return b.getDynamicObjectCollection(entry).get(i).getBigDecimal(f);
    }

    private static void eq(String expected, Object actual) {
        // compareTo ignores scale, so an expected "4" matches a stored 4.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    void isCQConfig_isEASConfig_getConnectErp() throws Exception {
        // With none of the properties set, both checks are false and the connect value is empty.
        assertFalse(svc.isCQConfig());
        assertFalse(svc.isEASConfig());
        assertEquals("", svc.getConnectErp());
        // An empty channel and a whitespace-only connect value still count as unset.
        System.setProperty(CH, "");
        System.setProperty(CE, " ");
        assertFalse(svc.isCQConfig());
        assertEquals("", svc.getConnectErp());
        // With all three set, both checks are true and the connect value comes back unchanged.
        System.setProperty(CH, "100000000001");
        System.setProperty(ERP, "true");
        System.setProperty(CE, "eas");
        assertTrue(svc.isCQConfig());
        assertTrue(svc.isEASConfig());
        assertEquals("eas", svc.getConnectErp());
    }

    @Test
    void unAuditAndDeletePurModuleList() throws Exception {
        // Only the first list is linked to the requested entry id, which is passed as text; the
        // second must survive with status C.
        Object a = pk(bill("pur_modulelist", "billstatus", "C", "mftorderentryid", 100000000101L));
        Object b = pk(bill("pur_modulelist", "billstatus", "C", "mftorderentryid", 100000000102L));
        Map<String, Object> r = svc.unAuditAndDeletePurModuleList(
                map("entityName", "pur_modulelist", "ids", List.of("100000000101")));
        assertEquals(true, r.get("success"));
        // ids holds the pks of the deleted lists, not the entry ids that were passed in.
        assertEquals(List.of(a), r.get("ids"));
        assertNull(load("pur_modulelist", a));
        assertEquals("C", load("pur_modulelist", b).getString("billstatus"));
    }

    @Test
    void unAuditAndDeleteBill() throws Exception {
        Object a = pk(bill("pur_receipt", "billstatus", "C"));
        Object b = pk(bill("pur_receipt", "billstatus", "C"));
        // This method takes primary keys directly, and for a receipt bill its answer carries no
        // ids key.
        Map<String, Object> r = svc.unAuditAndDeleteBill(map("entityName", "pur_receipt", "ids", List.of(a)));
        assertEquals(true, r.get("success"));
        assertFalse(r.containsKey("ids"));
        assertNull(load("pur_receipt", a));
        assertEquals("C", load("pur_receipt", b).getString("billstatus"));
    }

    @Test
    void upPurOrderCfmstatus() throws Exception {
        // The channel property must be set here; in badParameters, the same call without it
        // answers true but leaves cfmstatus at A.
        System.setProperty(CH, "100000000001");
        Object a = pk(bill("pur_order", "cfmstatus", "A"));
        Object b = pk(bill("pur_order", "cfmstatus", "A"));
        Map<String, Object> r = svc.upPurOrderCfmstatus(map("ids", List.of(a), "status", "B"));
        assertEquals(true, r.get("success"));
        assertEquals("B", load("pur_order", a).getString("cfmstatus"));
        assertEquals("A", load("pur_order", b).getString("cfmstatus"));
    }

    /**
     * Builds an ERP order whose two billentry rows have ids 100000000011 and 100000000012, qty 10
     * and the given delivered amounts, and a collaborative order whose rows point at those ids
     * with qty 1, delivered 0 and logstatus A; it returns the order's pk and the ERP object.
     */
    private Object[] activeFixture(String deliver1, String deliver2) {
        DynamicObject erp = bill("pm_purorderbill", "billno", "ERP1", "totalamount", new BigDecimal("200"));
        row(erp, "billentry", "id", 100000000011L, "qty", BigDecimal.TEN, "sumdeliverqty", new BigDecimal(deliver1));
        row(erp, "billentry", "id", 100000000012L, "qty", BigDecimal.TEN, "sumdeliverqty", new BigDecimal(deliver2));
        save(erp);
        DynamicObject po = bill("pur_order", "billno", "PO1", "totalamount", BigDecimal.ONE, "logstatus", "A");
        row(po, "materialentry", "poentryid", 100000000011L, "qty", BigDecimal.ONE, "sumdeliverqty", BigDecimal.ZERO);
        row(po, "materialentry", "poentryid", 100000000012L, "qty", BigDecimal.ONE, "sumdeliverqty", BigDecimal.ZERO);
        return new Object[] {pk(po), erp};
    }

    @Test
    void purOrderBillActiveToPurOrderOp() throws Exception {
        System.setProperty(CH, "100000000001");
        Object[] f = activeFixture("4", "0");
        DynamicObject erp = (DynamicObject) f[1];
        // A change bill whose sourcebillid is the ERP order; the test expects an active operation
        // to be logged for it.
        Object chg = pk(bill("pur_ordchange", "sourcebillid", erp.getPkValue()));
        // The passed object is changed after saving, yet the order must end with 200, so the
        // header values come from the saved ERP bill rather than the argument.
        erp.set("totalamount", BigDecimal.ZERO);
        List<String> logs = new ArrayList<>();
        // The handler collects messages from OperationServiceHelper's java.util.logging logger and
        // is removed in finally so it never outlives the test.
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                logs.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger lg = Logger.getLogger(OperationServiceHelper.class.getName());
        lg.addHandler(h);
        try {
            // The argument maps the collaborative order's pk to the ERP bill.
            assertEquals(true, svc.purOrderBillActiveToPurOrderOp(map(f[0], erp)).get("success"));
        } finally {
            lg.removeHandler(h);
        }
        DynamicObject po = load("pur_order", f[0]);
        eq("200", po.get("totalamount"));
        // billno is kept as PO1, while qty 10 and delivered 4 come from the matching ERP row;
        // delivered 4 and 0 of 10 gives logstatus B.
        assertEquals("PO1", po.getString("billno"));
        eq("10", num(po, "materialentry", 0, "qty"));
        eq("4", num(po, "materialentry", 0, "sumdeliverqty"));
        assertEquals("B", po.getString("logstatus"));
        assertTrue(logs.contains("operation active on pur_ordchange " + chg), logs.toString());
    }

    @Test
    void purOrderBillActive_refusedWithoutChannel_logstatusAllOrNone() throws Exception {
        // Delivered 10 and 12 against qty 10 each; without the channel property the call is
        // refused and totalamount stays 1.
        Object[] f = activeFixture("10", "12");
        assertEquals(false, svc.purOrderBillActiveToPurOrderOp(map(f[0], f[1])).get("success"));
        eq("1", load("pur_order", f[0]).get("totalamount"));
        System.setProperty(CH, "100000000001");
        // A null argument is refused even when a channel is set.
        assertEquals(false, svc.purOrderBillActiveToPurOrderOp(null).get("success"));
        assertEquals(true, svc.purOrderBillActiveToPurOrderOp(map(f[0], f[1])).get("success"));
        assertEquals("C", load("pur_order", f[0]).getString("logstatus"));
        // A fresh fixture with nothing delivered must give logstatus A.
        f = activeFixture("0", "0");
        svc.purOrderBillActiveToPurOrderOp(map(f[0], f[1]));
        assertEquals("A", load("pur_order", f[0]).getString("logstatus"));
    }

    @Test
    void pushBillToPurPayApply() throws Exception {
        // A payment application with three entries, of which only the first and third are pushed.
        DynamicObject ap = bill("ap_payapply", "billno", "AP1", "billstatus", "C", "remark", "r");
        DynamicObject r1 = row(ap, "entry", "applyamount", BigDecimal.ONE);
        row(ap, "entry", "applyamount", BigDecimal.TEN);
        DynamicObject r3 = row(ap, "entry", "applyamount", new BigDecimal("3"));
        Object apId = pk(ap);
        Map<String, Object> r = svc.pushBillToPurPayApply(
                map("id", apId, "entryids", List.of(r1.getPkValue(), r3.getPkValue())));
        assertEquals(true, r.get("success"));
        // Exactly one target bill is expected, with two rows in the order of entryids, each
        // carrying srcentryid and srcbillid; the source bill stays at C.
        List<DynamicObject> pas = MemoryStore.all("pur_payapply");
        assertEquals(1, pas.size());
        DynamicObject pa = pas.get(0);
        assertEquals("C", pa.getString("billstatus"));
        assertEquals("r", pa.getString("remark"));
        List<DynamicObject> rows = pa.getDynamicObjectCollection("entry");
        assertEquals(2, rows.size());
        assertEquals(r1.getPkValue(), rows.get(0).get("srcentryid"));
        assertEquals(r3.getPkValue(), rows.get(1).get("srcentryid"));
        assertEquals(apId, rows.get(1).get("srcbillid"));
        eq("3", num(pa, "entry", 1, "applyamount"));
        assertEquals("C", load("ap_payapply", apId).getString("billstatus"));
    }

    @Test
    void pushBillToPurPayApply_missingSource_successFalse() throws Exception {
        // An unknown source gives success false and creates no target bill.
        Map<String, Object> r = svc.pushBillToPurPayApply(map("id", MISSING, "entryids", List.of(MISSING)));
        assertEquals(false, r.get("success"));
        assertTrue(MemoryStore.all("pur_payapply").isEmpty());
    }

    @Test
    void handleTargetdata() {
        // Two targets numbered PA01 and X both take the first one's number with suffixes _1 and
        // _2, so X is discarded.
        List<DynamicObject> t = List.of(bill("pur_payapply", "billno", "PA01"), bill("pur_payapply", "billno", "X"));
        svc.handleTargetdata(t);
        assertEquals("PA01_1", t.get(0).getString("billno"));
        assertEquals("PA01_2", t.get(1).getString("billno"));
    }

    @Test
    void handleTargetdata_oneKeepsNumber_blankReadsCodeRule() {
        // A single target keeps its number as it is.
        List<DynamicObject> one = List.of(bill("pur_payapply", "billno", "PA01"));
        svc.handleTargetdata(one);
        assertEquals("PA01", one.get(0).getString("billno"));
        // Blank numbers are expected to come from a code rule shaped as the upper-cased entity
        // name, a dash and six digits, followed by the same suffixes.
        List<DynamicObject> t = List.of(bill("pur_payapply", "billno", ""), bill("pur_payapply", "billno", ""));
        svc.handleTargetdata(t);
        String no = t.get(0).getString("billno");
        assertTrue(no.matches("PUR_PAYAPPLY-\\d{6}_1"), no);
        assertEquals(no.replace("_1", "_2"), t.get(1).getString("billno"));
    }

    @Test
    void isFromEc_isEcPlatform() throws Exception {
        // Platform 1 is expected to read as not from e-commerce, while 2 and 3 read as true; an
        // unknown id gives false.
        Object self = pk(bill("mal_order", "platform", "1"));
        Object jd = pk(bill("mal_order", "platform", "2"));
        Object other = pk(bill("mal_order", "platform", "3"));
        assertFalse(svc.isFromEc((Long) self));
        assertTrue(svc.isFromEc((Long) jd));
        assertTrue(svc.isEcPlatform((Long) other));
        assertFalse(svc.isEcPlatform((Long) self));
        assertFalse(svc.isFromEc(MISSING));
    }

    @Test
    void getOrderSource() throws Exception {
        Long self = (Long) pk(bill("mal_order", "platform", "1"));
        Long jd = (Long) pk(bill("mal_order", "platform", "2"));
        // The unknown id is left out of the result rather than mapped to false; empty or null
        // input gives an empty map.
        Map<Long, Boolean> r = svc.getOrderSource(List.of(self, jd, MISSING));
        assertEquals(Map.of(self, false, jd, true), r);
        assertTrue(svc.getOrderSource(List.of()).isEmpty());
        assertTrue(svc.getOrderSource(null).isEmpty());
    }

    @Test
    void updateSouStatus() throws Exception {
        DynamicObject cmp = bill("sou_compare", "inquiryno", "INQ1");
        DynamicObject r1 = row(cmp, "materialentry", "sumorderqty", BigDecimal.ONE);
        row(cmp, "materialentry", "sumorderqty", BigDecimal.ZERO);
        Object cmpId = pk(cmp);
        Object inq = pk(bill("sou_inquiry", "billno", "INQ1", "bizstatus", "C"));
        // data maps an entry pk to a delta, so 1 plus 5 gives 6, and the inquiry whose billno
        // matches inquiryno moves from C to D.
        Map<String, Object> r = svc.updateSouStatus(map("entitykey", "sou_compare", "data", map(r1.getPkValue(), 5)));
        assertEquals(true, r.get("success"));
        eq("6", num(load("sou_compare", cmpId), "materialentry", 0, "sumorderqty"));
        assertEquals("D", load("sou_inquiry", inq).getString("bizstatus"));
    }

    @Test
    void updateSouStatus_bidLettersFE_inquiryC_badKeyAndEmptyDataRefused() throws Exception {
        DynamicObject bid = bill("sou_bidbillcfm", "bidstatus", "A");
        DynamicObject b1 = row(bid, "entryentity", "sumorderqty", BigDecimal.ZERO);
        DynamicObject b2 = row(bid, "entryentity", "sumorderqty", new BigDecimal("2"));
        DynamicObject b3 = row(bid, "entryentity", "sumorderqty", BigDecimal.ZERO);
        Object bidId = pk(bid);
        // Deltas may come as strings: 0+5=5, 2-2=0 and 0+1=1, and the bid status moves from A to
        // FE.
        Map<String, Object> r = svc.updateSouStatus(map("entitykey", "sou_bidbillcfm",
                "data", map(b1.getPkValue(), "5", b2.getPkValue(), "-2", b3.getPkValue(), "1")));
        assertEquals(true, r.get("success"));
        DynamicObject stored = load("sou_bidbillcfm", bidId);
        assertEquals("FE", stored.getString("bidstatus"));
        eq("5", num(stored, "entryentity", 0, "sumorderqty"));
        eq("0", num(stored, "entryentity", 1, "sumorderqty"));

        DynamicObject cmp = bill("sou_compare", "inquiryno", "INQ2");
        DynamicObject c1 = row(cmp, "materialentry", "sumorderqty", new BigDecimal("4"));
        row(cmp, "materialentry", "sumorderqty", BigDecimal.ZERO);
        Object cmpId = pk(cmp);
        Object inq = pk(bill("sou_inquiry", "billno", "INQ2", "bizstatus", "D"));
        // 4-4 leaves every row at zero, and the inquiry moves back from D to C.
        svc.updateSouStatus(map("entitykey", "sou_compare", "data", map(c1.getPkValue(), -4)));
        assertEquals("C", load("sou_inquiry", inq).getString("bizstatus"));
        eq("0", num(load("sou_compare", cmpId), "materialentry", 0, "sumorderqty"));

        // An unknown entity key is refused with a message naming it, and empty or absent data is
        // refused too; the quantity must stay at 0.
        r = svc.updateSouStatus(map("entitykey", "sou_x", "data", map(c1.getPkValue(), 1)));
        assertEquals(false, r.get("success"));
        assertTrue(r.get("message").toString().contains("sou_x"));
        assertEquals(false, svc.updateSouStatus(map("entitykey", "sou_compare", "data", map())).get("success"));
        assertEquals(false, svc.updateSouStatus(map("entitykey", "sou_compare")).get("success"));
        eq("0", num(load("sou_compare", cmpId), "materialentry", 0, "sumorderqty"));
    }

    @Test
    void badParameters_answeredWithSuccessFalse() throws Exception {
        Object ml = pk(bill("pur_modulelist", "billstatus", "C", "mftorderentryid", 100000000101L));
        Object po = pk(bill("pur_order", "cfmstatus", "A"));
        // An absent entityName, an unknown entity or an empty ids list each give false, and the
        // module list keeps status C.
        assertEquals(false, svc.unAuditAndDeletePurModuleList(map("ids", List.of("100000000101"))).get("success"));
        assertEquals(false, svc.unAuditAndDeletePurModuleList(map("entityName", "pur_x", "ids", List.of())).get("success"));
        assertEquals(false, svc.unAuditAndDeletePurModuleList(map("entityName", "pur_modulelist", "ids", List.of())).get("success"));
        assertEquals(false, svc.unAuditAndDeleteBill(map("ids", List.of(ml))).get("success"));
        assertEquals(false, svc.unAuditAndDeleteBill(map("entityName", "pur_modulelist", "ids", List.of())).get("success"));
        assertEquals("C", load("pur_modulelist", ml).getString("billstatus"));
        // An empty map and a missing status give false; with a status but no channel the answer is
        // true, yet the order keeps A.
        assertEquals(false, svc.upPurOrderCfmstatus(map()).get("success"));
        assertEquals(false, svc.upPurOrderCfmstatus(map("ids", List.of(po))).get("success"));
        assertEquals(true, svc.upPurOrderCfmstatus(map("ids", List.of(po), "status", "B")).get("success"));
        assertEquals("A", load("pur_order", po).getString("cfmstatus"));
        System.setProperty(CH, "100000000001");
        // With the channel set, an unknown id gives false with the service's fixed no-data
        // message.
        Map<String, Object> r = svc.upPurOrderCfmstatus(map("ids", List.of(MISSING), "status", "B"));
        assertEquals(false, r.get("success"));
        assertEquals("无可用数据处理，更新状态失败", r.get("message"));
    }

    @Test
    void unAuditAndDeleteBill_payNewTransaction_moduleListIds_deleteFailure() throws Exception {
        Object pay = pk(bill("pur_pay", "billstatus", "C"));
        // A payment bill is deleted, while an unknown one gives a message that starts with the
        // delete-failure text.
        assertEquals(true, svc.unAuditAndDeleteBill(map("entityName", "pur_pay", "ids", List.of(pay))).get("success"));
        assertNull(load("pur_pay", pay));
        Map<String, Object> payMissing = svc.unAuditAndDeleteBill(map("entityName", "pur_pay", "ids", List.of(MISSING)));
        assertEquals(false, payMissing.get("success"));
        assertTrue(payMissing.get("message").toString().startsWith("反审核删除单据接口在删除时失败"));
        Object ml = pk(bill("pur_modulelist", "billstatus", "C"));
        Object sub = pk(bill("pur_modulelist", "billstatus", "B"));
        // Lists in statuses C and B are both deleted and reported in ids, but the unknown id makes
        // success false and appears in the message.
        Map<String, Object> r = svc.unAuditAndDeleteBill(
                map("entityName", "pur_modulelist", "ids", List.of(ml, sub, MISSING)));
        assertEquals(false, r.get("success"));
        assertEquals(List.of(ml, sub), r.get("ids"));
        assertTrue(r.get("message").toString().contains(MISSING.toString()));
        assertNull(load("pur_modulelist", ml));
        assertNull(load("pur_modulelist", sub));
    }
}
