/*
 * Tests the write-back methods of BillGenericService against MemoryStore. Each test starts from an
 * empty store, builds bills with the Bills helpers, calls one service method, then reloads the
 * bills and checks the stored fields. The methods covered include return-request confirmation,
 * invoice payable flags traced from source bills, order close and reopen, write-off flags and the
 * quantities written back to order rows, clearing sale-out bill numbers, pushing accept bills,
 * property maps, and module receipt or consume downstream data. Service answers that are maps are
 * checked through their "success" and "message" keys.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.Bills.bill;
import static kd.scm.pur.service.Bills.load;
import static kd.scm.pur.service.Bills.row;
import static kd.scm.pur.service.Bills.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.stub.MemoryStore;
import kd.scm.common.util.DateUtil;

class BillGenericServiceWriteBackTest {

    /**
     * ME is the material entry key and E1 is the invoice entry key. PO is the purchase order
     * entity.
     */
    private static final String ME = "materialentry", E1 = "entryentity1", PO = "pur_order";
    /**
     * ORDER is the order used by the write-off fixture. IN is the id of its first source bill; the
     * fixture saves bills at IN, IN+1 and IN+2, and one test adds IN+3.
     */
    private static final long ORDER = 100000000060L, IN = 100000000070L;
    private BillGenericService svc;

    @BeforeEach
    void setUp() {
        // Clears the shared static store so each test sees only the bills it saved, even though
        // tests reuse the same ids.
        MemoryStore.reset();
        svc = new BillGenericService();
    }

    /**
     * Loads the bill again from the store before taking entry row i, so assertions read persisted
     * state rather than the fixture objects.
     */
    private static DynamicObject r(String entity, long id, String entry, int i) {
        return load(entity, id).getDynamicObjectCollection(entry).get(i);
    }

    /**
     * Reads alternating key/value arguments into a HashMap. The result is mutable so down() can
     * add to it. Keys must be Strings, and an odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Uses compareTo rather than equals so that a stored value with a different scale, such as
     * 10.00 against 10, still matches. It always reads the first material row of order ORDER and
     * passes the field name as the failure message.
     */
    private static void qty(String field, int expected) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(r(PO, ORDER, ME, 0).getBigDecimal(field)), field);
    }

    private static void result(Map<String, Object> res, boolean success, String message) {
        assertEquals(success, res.get("success"));
        assertEquals(message, res.get("message"));
    }

    // im_purinbill 10/11 -> pur_instock 20/21 -> invoice row 0; invoice row 1 traced elsewhere
    private static void invoiceFixture() {
        // Instock bill row 21 points back to im_purinbill bill 10, row 11; this is the link the
        // service must follow to find invoice row 0.
        DynamicObject in = bill("pur_instock", "id", 100000000020L);
        row(in, ME, "id", 100000000021L, "srcbilltype", "im_purinbill", "srcbillid", 100000000010L, "srcentryid", 100000000011L);
        save(in);
        DynamicObject inv = bill("pur_invoice", "id", 100000000030L);
        // Invoice rows hold source ids as Strings. Row 1 references bill 98 and row 98's entry 99,
        // neither of which exists, so it must come through unchanged.
        row(inv, E1, "srcentryid1", "100000000021", "srcbillid1", "100000000020", "isentrypay", "1",
                "entrypaybillno", "PAY1", "entrypaytype", "T");
        row(inv, E1, "srcentryid1", "100000000099", "srcbillid1", "100000000098", "isentrypay", "1", "entrypaybillno", "PAY2");
        save(inv);
    }

    /**
     * A traced row is expected to become isentrypay "2" with its pay bill number and pay type
     * emptied. The untraced row keeps "1" and PAY2.
     */
    private static void assertInvoicePayable() {
        DynamicObject a = r("pur_invoice", 100000000030L, E1, 0), b = r("pur_invoice", 100000000030L, E1, 1);
        assertEquals(List.of("2", "", ""), List.of(a.get("isentrypay"), a.get("entrypaybillno"), a.get("entrypaytype")));
        assertEquals(List.of("1", "PAY2"), List.of(b.get("isentrypay"), b.get("entrypaybillno")));
    }

    /**
     * Order row 61 starts with 10 received in stock, 0 not yet in stock, 4 returned and 3
     * receipt-returned.
     */
    private static void writeOffFixture() {
        DynamicObject po = bill(PO, "id", ORDER);
        row(po, ME, "poentryid", 100000000061L, "suminstockqty", new BigDecimal("10"), "uninstockqty", BigDecimal.ZERO,
                "sumreturnqty", new BigDecimal("4"), "sumrecretqty", new BigDecimal("3"));
        save(po);
        // Each entry is entity, billno, srcbillid suffix and qty. For example, the instock bill
        // gets id IN, srcbillid 100000000000+100 and qty 5. The write-off calls name bills by this
        // srcbillid, not by their own id.
        String[][] bills = {{"pur_instock", "IN7", "100", "5"}, {"pur_return", "RT7", "101", "2"},
                {"pur_receipt_return", "RR7", "102", "1"}};
        for (int i = 0; i < bills.length; i++) {
            DynamicObject b = bill(bills[i][0], "id", IN + i, "billno", bills[i][1]);
            row(b, ME, "srcbillid", 100000000000L + Long.parseLong(bills[i][2]), "poentryid", 100000000061L,
                    "qty", new BigDecimal(bills[i][3]));
            save(b);
        }
        // Check row 0 references bill IN and should be flagged with it. Row 1 references
        // 100000000079, which no bill has, so it must stay unflagged.
        DynamicObject chk = bill("pur_check", "id", 100000000080L);
        row(chk, ME, "srcbillid", IN);
        row(chk, ME, "srcbillid", 100000000079L);
        save(chk);
        DynamicObject inv = bill("pur_invoice", "id", 100000000090L);
        // The invoice stores srcbillid1 as a String, so the match on IN must work across the
        // String and long forms.
        row(inv, E1, "srcbillid1", String.valueOf(IN));
        save(inv);
    }

    /**
     * type is an Object so tests can pass the Integer 1 as well as the String "1".
     */
    private static Map<String, Object> writeOff(Object type, Map<String, Object> dataMap) {
        return map("type", type, "dataMap", dataMap);
    }

    @Test
    void updateReturnReqCfmStatus() throws Exception {
        save(bill("mal_returnreq", "id", 100000000001L, "cfmstatus", "A"));
        // ids maps to a list of return-request ids and status holds the new cfmstatus.
        assertTrue(svc.updateReturnReqCfmStatus(map("ids", List.of(100000000001L), "status", "B")));
        assertEquals("B", load("mal_returnreq", 100000000001L).get("cfmstatus"));
    }

    @Test
    void updateReturnReqCfmStatusParameterRules() throws Exception {
        save(bill("mal_returnreq", "id", 100000000001L, "cfmstatus", "A"));
        // A missing ids key and an empty ids list both return false. An id that matches no bill
        // still returns true and changes nothing, so bill 1 keeps "A".
        assertFalse(svc.updateReturnReqCfmStatus(map()));
        assertFalse(svc.updateReturnReqCfmStatus(map("ids", List.of(), "status", "B")));
        assertTrue(svc.updateReturnReqCfmStatus(map("ids", List.of(100000000002L), "status", "B")));
        assertEquals("A", load("mal_returnreq", 100000000001L).get("cfmstatus"));
    }

    @Test
    void updatePurInvoiceEntryMakesTracedRowsPayable() throws Exception {
        invoiceFixture();
        // The key is a source bill type. Its value maps a source bill id to the source entry ids
        // to trace.
        svc.updatePurInvoiceEntry(map("im_purinbill", Map.of(100000000010L, List.of(100000000011L))));
        assertInvoicePayable();
    }

    @Test
    void updatePurInvoiceEntryRejectsEmptyMap() {
        // Both an empty map and null are expected to throw KDException, not to return quietly.
        assertThrows(KDException.class, () -> svc.updatePurInvoiceEntry(map()));
        assertThrows(KDException.class, () -> svc.updatePurInvoiceEntry(null));
    }

    @Test
    void updatePurInvoiceBySourceBill() throws Exception {
        invoiceFixture();
        // Names only the source bill ids, without entry ids, and expects the same invoice rows to
        // change.
        svc.updatePurInvoice(map("im_purinbill", List.of(100000000010L)));
        assertInvoicePayable();
    }

    @Test
    void getLongListFromListSetOrOther() {
        // String and Number elements are converted to Long, and a Set is accepted as well as a
        // List. A bare String or null gives an empty list rather than an error.
        assertEquals(List.of(1L, 2L), svc.getLongList(Arrays.asList("1", 2)));
        assertEquals(List.of(3L), svc.getLongList(Set.of("3")));
        assertEquals(List.of(), svc.getLongList("4"));
        assertEquals(List.of(), svc.getLongList(null));
    }

    private static void closeFixture() {
        // Orders 40 and 50 are both in billstatus C. Each has rows id+1 and id+2 with entrystatus
        // A.
        for (long id : new long[] {100000000040L, 100000000050L}) {
            DynamicObject po = bill(PO, "id", id, "billstatus", "C");
            row(po, ME, "pobillid", id, "poentryid", id + 1, "entrystatus", "A");
            row(po, ME, "pobillid", id, "poentryid", id + 2, "entrystatus", "A");
            save(po);
        }
    }

    @Test
    void updatePurCloseStatusClosesOrderAndRow() throws Exception {
        closeFixture();
        String date = "2024-05-06 07:08:09";
        // Keys are order ids given as Strings. closeStatus "0" closes the order and a row-id key
        // with "0" closes that row. The closer id arrives as a String and is expected to be stored
        // as a long, and alertDate becomes both close dates.
        Map<String, Object> res = svc.updatePurCloseStatus(map("100000000040",
                map("closeStatus", "0", "alertDate", date, "closer", "100000000007", "100000000041", "0")));
        assertEquals(Boolean.TRUE, res.get("success"));
        DynamicObject po = load(PO, 100000000040L), r1 = po.getDynamicObjectCollection(ME).get(0);
        Date d = DateUtil.string2date(date, "yyyy-MM-dd HH:mm:ss");
        assertEquals(List.of("D", 100000000007L, d), List.of(po.get("billstatus"), po.get("closer_id"), po.get("closedate")));
        assertEquals(List.of("B", 100000000007L, d), List.of(r1.get("entrystatus"), r1.get("rowcloser_id"), r1.get("rowclosedate")));
        // Row 42 was not named, so it stays open.
        assertEquals("A", po.getDynamicObjectCollection(ME).get(1).get("entrystatus"));
    }

    @Test
    void updatePurCloseStatusReopenSkipAndMessages() throws Exception {
        closeFixture();
        // First closes order 40 and its row 41. Order 50 is sent only a row entry with no
        // closeStatus, and it is later checked to be unchanged.
        svc.updatePurCloseStatus(map("100000000040", map("closeStatus", "0", "closer", "7", "100000000041", "0"),
                "100000000050", map("100000000051", "0")));
        // closeStatus "1" reopens the order. The expected result restores billstatus C, resets
        // closer_id to 0, nulls the date, reopens row 41 and removes its row closer.
        Map<String, Object> res = svc.updatePurCloseStatus(map("100000000040", map("closeStatus", "1", "100000000041", "1")));
        result(res, true, "供应链关闭信息同步成功。");
        DynamicObject po = load(PO, 100000000040L), r1 = po.getDynamicObjectCollection(ME).get(0);
        assertEquals("C", po.get("billstatus"));
        assertEquals(0L, po.get("closer_id"));
        assertNull(po.get("closedate"));
        assertEquals("A", r1.get("entrystatus"));
        assertNull(r1.get("rowcloser_id"));
        DynamicObject other = load(PO, 100000000050L);
        assertEquals("C", other.get("billstatus"));
        assertEquals("A", other.getDynamicObjectCollection(ME).get(0).get("entrystatus"));
        // An empty map, and an order id that matches no order, each fail with their own message
        // instead of throwing.
        result(svc.updatePurCloseStatus(map()), false, "传入参数为空。");
        result(svc.updatePurCloseStatus(map("100000000099", map("closeStatus", "0"))), false, "根据入参没有查询到协同订单数据。");
    }

    @Test
    void updatePurWriteOffStatusFlagsBillsChecksInvoices() throws Exception {
        writeOffFixture();
        // Flags instock bill IN, the check row and the invoice row that reference IN, but not the
        // return bill. Its qty 5 moves from received to not received: 10-5=5 and 0+5=5.
        result(svc.updatePurWriteOffStatus(writeOff("1", map("pur_instock", Set.of("100000000100")))), true, "供应链同步协同冲销信息成功");
        assertEquals("1", load("pur_instock", IN).get("writeoffflag"));
        assertEquals("1", r("pur_check", 100000000080L, ME, 0).get("writeoffflag"));
        assertNull(r("pur_check", 100000000080L, ME, 1).get("writeoffflag"));
        assertEquals("1", r("pur_invoice", 100000000090L, E1, 0).get("writeoffflag"));
        assertNull(load("pur_return", IN + 1).get("writeoffflag"));
        qty("suminstockqty", 5);
        qty("uninstockqty", 5);
    }

    @Test
    void updatePurWriteOffStatusParameterChecks() throws Exception {
        writeOffFixture();
        Map<String, Object> data = map("pur_instock", Set.of("100000000100"));
        result(svc.updatePurWriteOffStatus(map()), false, "传入参数为空。");
        // type and dataMap must both be present. Only types "0" and "1" are accepted, and an empty
        // dataMap is rejected separately.
        result(svc.updatePurWriteOffStatus(map("type", "1")), false, "传入参数的结构不符合接口要求");
        result(svc.updatePurWriteOffStatus(map("dataMap", data)), false, "传入参数的结构不符合接口要求");
        result(svc.updatePurWriteOffStatus(writeOff("2", data)), false, "传入参数中的冲销类型不在协同限定的范围内");
        result(svc.updatePurWriteOffStatus(writeOff("1", map())), false, "传入的待处理单据集合为空");
        // None of the rejected calls may have flagged anything.
        assertNull(load("pur_instock", IN).get("writeoffflag"));
        // a failure while flagging the bills is answered with success false
        assertEquals(false, svc.updatePurWriteOffStatus(writeOff("1", map("pur_instock", List.of("100000000100")))).get("success"));
    }

    @Test
    void updatePurWriteOffStatusWritesStockInQtyBackOncePerCachedFlag() throws Exception {
        writeOffFixture();
        // The bill is named by a Long here, where the other tests use a String.
        Map<String, Object> data = map("pur_instock", Set.of(100000000100L));
        // Writing "0" to a bill that was never flagged sets the flag but leaves the quantity at
        // 10.
        svc.updatePurWriteOffStatus(writeOff("0", data));
        assertEquals("0", load("pur_instock", IN).get("writeoffflag"));
        qty("suminstockqty", 10);
        // Two calls that both write "1" lower suminstockqty only once, from 10 to 5. A repeated
        // flag does not subtract again.
        svc.updatePurWriteOffStatus(writeOff(1, data));
        svc.updatePurWriteOffStatus(writeOff("1", data));
        assertEquals("1", load("pur_instock", IN).get("writeoffflag"));
        qty("suminstockqty", 5);
        qty("uninstockqty", 5);
        // Flipping back to "0" reverses the write-back, giving 5+5=10 and 5-5=0, and resets the
        // check row flag too.
        svc.updatePurWriteOffStatus(writeOff("0", data));
        assertEquals("0", load("pur_instock", IN).get("writeoffflag"));
        assertEquals("0", r("pur_check", 100000000080L, ME, 0).get("writeoffflag"));
        qty("suminstockqty", 10);
        qty("uninstockqty", 0);
        // each bill of one call is written back by its own cached flag
        DynamicObject in8 = bill("pur_instock", "id", IN + 3, "billno", "IN8");
        row(in8, ME, "srcbillid", 100000000103L, "poentryid", 100000000061L, "qty", BigDecimal.ONE);
        save(in8);
        svc.updatePurWriteOffStatus(writeOff("1", map("pur_instock", Set.of("100000000103"))));
        qty("suminstockqty", 9);
        // Bill 100 is currently "0" and bill 103 is already "1". Only bill 100's qty 5 is
        // subtracted, so 9-5=4.
        svc.updatePurWriteOffStatus(writeOff("1", map("pur_instock", Set.of("100000000100", "100000000103"))));
        qty("suminstockqty", 4);
    }

    @Test
    void updatePurWriteOffStatusWritesReturnQtysBack() throws Exception {
        writeOffFixture();
        // Return bills write back to their own sums: sumreturnqty 4-2=2 and sumrecretqty 3-1=2.
        // Writing "0" restores 4 and 3, and suminstockqty stays at 10 throughout.
        Map<String, Object> data = map("pur_return", Set.of("100000000101"), "pur_receipt_return", Set.of("100000000102"));
        svc.updatePurWriteOffStatus(writeOff("1", data));
        assertEquals("1", load("pur_return", IN + 1).get("writeoffflag"));
        assertEquals("1", load("pur_receipt_return", IN + 2).get("writeoffflag"));
        qty("sumreturnqty", 2);
        qty("sumrecretqty", 2);
        svc.updatePurWriteOffStatus(writeOff("0", data));
        qty("sumreturnqty", 4);
        qty("sumrecretqty", 3);
        qty("suminstockqty", 10);
    }

    @Test
    void clearSaloutEntryAutoRecAndAcceptBillNo() throws Exception {
        DynamicObject so = bill("pur_saloutstock", "id", 100000000110L);
        row(so, ME, "autorecbillno", "R1", "autoacceptbillno", "A1");
        row(so, ME, "autorecbillno", "R2", "autoacceptbillno", "A2");
        save(so);
        svc.clearSaloutEntryAutoRecBillno(Set.of("R1"));
        svc.clearSaloutEntryAutoAcceptBillNo(Set.of("A2"));
        // An empty set must clear nothing.
        svc.clearSaloutEntryAutoRecBillno(Set.of());
        DynamicObject a = r("pur_saloutstock", 100000000110L, ME, 0), b = r("pur_saloutstock", 100000000110L, ME, 1);
        // Only R1 on row 0 and A2 on row 1 are emptied. Every other bill number is kept.
        assertEquals(List.of("", "A1", "R2", ""),
                List.of(a.get("autorecbillno"), a.get("autoacceptbillno"), b.get("autorecbillno"), b.get("autoacceptbillno")));
    }

    @Test
    void pushAcceptBillByPurSaloutstock() {
        DynamicObject so = bill("pur_saloutstock", "id", 100000000120L, "billno", "S1");
        row(so, ME, "id", 100000000121L, "qty", BigDecimal.ONE);
        save(so);
        // Pushes from the reloaded sale-out bill with an option map. One target is expected, saved
        // as pur_accept in status A, whose row traces back to the source bill and row.
        List<DynamicObject> targets = svc.pushAcceptBillByPurSaloutstock(List.of(load("pur_saloutstock", 100000000120L)),
                Map.of("k", "v"));
        assertEquals(1, targets.size());
        DynamicObject stored = load("pur_accept", targets.get(0).getPkValue());
        assertEquals("A", stored.get("billstatus"));
        DynamicObject tr = stored.getDynamicObjectCollection(ME).get(0);
        assertEquals(List.of("pur_saloutstock", 100000000120L, 100000000121L),
                List.of(tr.get("srcbilltype"), tr.get("srcbillid"), tr.get("srcentryid")));
    }

    @Test
    void getStockExtProMergesScpOverBatch() throws Exception {
        Map<String, String> pro = svc.getStockExtPro();
        // The key order is asserted, so the returned map must keep insertion order. Batch-style
        // names are the keys and their stock names are the values.
        assertEquals(List.of("lot", "batchqty", "batchbaseqty", "producedate", "expirydate"), new ArrayList<>(pro.keySet()));
        assertEquals(List.of("lotnumber", "qty", "baseqty", "producedate", "expirydate"), new ArrayList<>(pro.values()));
    }

    @Test
    void getOrderBillExtPro() throws Exception {
        // Map.equals ignores order, so only the three pairs are checked.
        assertEquals(Map.of("id", "poentryid", "pobillid", "pobillid", "jointdatachannelid", "jointdatachannelid"),
                svc.getOrderBillExtPro());
    }

    /**
     * billtype is added after the other pairs. It may be a bos_billtype object, whose number is
     * used, or a plain String.
     */
    private static Map<String, Object> down(Object billtype, Object... more) {
        Map<String, Object> m = map(more);
        m.put("billtype", billtype);
        return m;
    }

    @Test
    void updatePurModulereceiptDownStreamData() {
        DynamicObject mr = bill("pur_modulereceipt", "id", 100000000130L);
        row(mr, ME, "id", 100000000131L);
        row(mr, ME, "id", 100000000132L, "downstreambillno", "OLD");
        save(mr);
        Map<Long, Map<String, Object>> p = new HashMap<>();
        // Row 131 gets full downstream data. The ids are expected back as Strings, and the bill
        // type comes from the number of the bos_billtype object.
        p.put(100000000131L, down(bill("bos_billtype", "number", "im_purinbill"), "billno", "D1",
                "billid", 100000000140L, "entryid", 100000000141L));
        // Row 132 is sent only a type, so its existing downstreambillno "OLD" must survive.
        p.put(100000000132L, down("pm_om"));
        result(svc.updatePurModulereceiptDownStreamData(p), true, "success");
        DynamicObject a = r("pur_modulereceipt", 100000000130L, ME, 0), b = r("pur_modulereceipt", 100000000130L, ME, 1);
        assertEquals(List.of("im_purinbill", "D1", "100000000140", "100000000141"), List.of(a.get("downstreambilltype"),
                a.get("downstreambillno"), a.get("downstreambillid"), a.get("downstreambillentryid")));
        assertEquals(List.of("pm_om", "OLD"), List.of(b.get("downstreambilltype"), b.get("downstreambillno")));
    }

    @Test
    void updatePurModuleConsumeDownStreamData() {
        DynamicObject mc = bill("pur_moduleconsume", "id", 100000000150L);
        // Consume updates are keyed by sub-entry id, not by entry id.
        DynamicObject e = row(mc, ME, "id", 100000000151L);
        row(e, "subentryentity", "id", 100000000152L);
        row(e, "subentryentity", "id", 100000000153L);
        save(mc);
        Map<Long, Map<String, Object>> p = new HashMap<>();
        p.put(100000000153L, down(bill("bos_billtype", "number", "im_x"), "billid", 100000000160L));
        result(svc.updatePurModuleConsumeDownStreamData(p), true, "success");
        List<DynamicObject> subs = r("pur_moduleconsume", 100000000150L, ME, 0).getDynamicObjectCollection("subentryentity");
        assertEquals(List.of("im_x", "100000000160"), List.of(subs.get(1).get("downstreambilltype"), subs.get(1).get("downstreambillid")));
        // Sub-entry 152 was not named, so its type stays null.
        assertNull(subs.get(0).get("downstreambilltype"));
    }

    @Test
    void downStreamDataParamErrorOnEmptyOrNoMatch() {
        save(bill("pur_modulereceipt", "id", 100000000130L));
        // An empty map and an id that matches no row both fail with "param error" in both methods.
        Map<Long, Map<String, Object>> none = Map.of(100000000199L, down("x"));
        result(svc.updatePurModulereceiptDownStreamData(Map.of()), false, "param error");
        result(svc.updatePurModulereceiptDownStreamData(none), false, "param error");
        result(svc.updatePurModuleConsumeDownStreamData(Map.of()), false, "param error");
        result(svc.updatePurModuleConsumeDownStreamData(none), false, "param error");
    }
}
