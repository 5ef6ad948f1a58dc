/*
 * Tests two transaction services on bills in the in-memory store. OrderCloseService takes a
 * CommonParam keyed by order id and closes or reopens the order and the rows named in its map.
 * PurStockUnMatchDataUpdateService copies the unverified quantities of source bill rows into the
 * unmatched quantities of target bills that point at them, choosing the target entities by
 * relation. Each test builds its bills after MemoryStore is reset, calls a service and reloads the
 * bills to check statuses, closer fields and quantities.
 */
package kd.scm.pur.service.kdtx;

import static kd.scm.pur.service.Bills.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.stub.MemoryStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KdtxServicesTest {

    /**
     * The two row ids double as their own poentryid values, and CLOSER is the user id expected in
     * the closer fields.
     */
    private static final long ORD = 100000000001L, R1 = 100000000002L, R2 = 100000000003L, CLOSER = 100000000099L;
    private static final long P = 100000000021L, E = 100000000022L, E2 = 100000000023L, M = 100000000031L, ME = 100000000032L;
    private final OrderCloseService close = new OrderCloseService();
    private final PurStockUnMatchDataUpdateService unmatch = new PurStockUnMatchDataUpdateService();

    @BeforeEach
    void reset() {
        MemoryStore.reset();
    }

    /**
     * The order id is the key, and the value carries closeStatus, closer, date and per-row flags
     * keyed by row id.
     */
    private static CommonParam param(String orderId, Map<String, Object> value) {
        CommonParam p = new CommonParam();
        p.put(orderId, value);
        return p;
    }

    private static DynamicObject orderRow(int i) {
        return load("pur_order", ORD).getDynamicObjectCollection("materialentry").get(i);
    }

    @Test
    void orderCloseClosesThenReopens() throws Exception {
        DynamicObject o = bill("pur_order", "id", ORD, "billstatus", "C");
        row(o, "materialentry", "id", R1, "pobillid", ORD, "poentryid", R1, "entrystatus", "A");
        row(o, "materialentry", "id", R2, "pobillid", ORD, "poentryid", R2, "entrystatus", "A");
        save(o);
        // closeStatus 0 with R1 mapped to 0 should move the bill from C to D and only row R1 from
        // A to B, stamping closer and dates. R2 is missing from the map and stays A. The map is
        // mutable so the same one can be reused to reopen.
        Map<String, Object> m = new HashMap<>(Map.of("closeStatus", "0", "alertDate", "2024-01-02 03:04:05",
                "closer", String.valueOf(CLOSER), String.valueOf(R1), "0"));
        assertEquals(true, close.execute(param(String.valueOf(ORD), m), null).get("success"));
        DynamicObject s = load("pur_order", ORD);
        assertEquals("D", s.getString("billstatus"));
        assertEquals(CLOSER, s.getLong("closer_id"));
        assertNotNull(s.get("closedate"));
        assertEquals("B", orderRow(0).getString("entrystatus"));
        assertEquals(CLOSER, orderRow(0).getLong("rowcloser_id"));
        assertNotNull(orderRow(0).get("rowclosedate"));
        assertEquals("A", orderRow(1).getString("entrystatus"));
        // Reopening is expected to return the bill to C and R1 to A and to clear the dates.
        // closer_id reads 0 because getLong gives 0 when the value is gone.
        m.put("closeStatus", "1");
        m.put(String.valueOf(R1), "1");
        assertEquals(true, close.execute(param(String.valueOf(ORD), m), null).get("success"));
        s = load("pur_order", ORD);
        assertEquals("C", s.getString("billstatus"));
        assertEquals(0L, s.getLong("closer_id"));
        assertNull(s.get("closedate"));
        assertEquals("A", orderRow(0).getString("entrystatus"));
        assertNull(orderRow(0).get("rowclosedate"));
    }

    @Test
    void wrongParametersFailAndNoOrderThrows() throws Exception {
        // A param that is not a CommonParam, or an empty one, returns success false; an order id
        // with no stored bill throws KDBizException.
        assertEquals(false, close.execute("x", null).get("success"));
        assertEquals(false, close.execute(new CommonParam(), null).get("success"));
        assertThrows(KDBizException.class, () -> close.execute(param("100000000555", Map.of("closeStatus", "0")), null));
    }

    /**
     * The base quantity is always twice qty, which matches the 2:1 ratio that assertQty checks.
     */
    private static void source(String entity, long id, long entry, int qty) {
        DynamicObject b = bill(entity, "id", id);
        row(b, "billentry", "id", entry, "unverifyqty", qty, "unverifybaseqty", 2 * qty);
        save(b);
    }

    /**
     * The row links to the source by type, bill id and entry id, and starts at 10 and 20.
     */
    private static long target(String entity, String srcType, long srcBill, long srcEntry) {
        DynamicObject b = bill(entity, "billno", "T1");
        row(b, "materialentry", "srcbilltype", srcType, "srcbillid", srcBill, "srcentryid", srcEntry,
                "unmatchqty", 10, "unmatchbaseqty", 20);
        return save(b).getLong("id");
    }

    private static void assertQty(String entity, long pk, int qty) {
        DynamicObject r = load(entity, pk).getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, BigDecimal.valueOf(qty).compareTo(r.getBigDecimal("unmatchqty")), entity);
        assertEquals(0, BigDecimal.valueOf(2 * qty).compareTo(r.getBigDecimal("unmatchbaseqty")), entity);
    }

    /**
     * Ids are sent as array text such as "[100000000021]"; when isAdd is null, the key is left out
     * altogether.
     */
    private void run(String rel, String isAdd, String bills, String entries) {
        Map<String, Object> p = new HashMap<>(Map.of("verifyRelation", rel, "verifyBillIds", bills, "executeData", entries));
        if (isAdd != null) {
            p.put("isAdd", isAdd);
        }
        unmatch.executeUnMatchQty(p);
    }

    @Test
    void appurinSetsUnmatchedQtyFromSourceRows() {
        source("im_purinbill", P, E, 4);
        long in = target("pur_instock", "im_purinbill", P, E), other = target("pur_instock", "im_purinbill", P, E2);
        // Only the target row whose srcentryid is E takes the source's 4/8; the row pointing at E2
        // keeps 10/20.
        run("appurin", "true", "[" + P + "]", "[" + E + "]");
        assertQty("pur_instock", in, 4);
        assertQty("pur_instock", other, 10);
    }

    @Test
    void relationPicksTargetBills() {
        // Here each relation reads im_purinbill sources. appurreced and ominself are checked
        // separately because they read im_purreceivebill and im_mdc_omcmplinbill sources.
        Map.of("appurin", "pur_instock", "appurreturn", "pur_return", "purself", "pur_instock,pur_return").forEach((rel, hit) -> {
            MemoryStore.reset();
            source("im_purinbill", P, E, 4);
            long in = target("pur_instock", "im_purinbill", P, E), ret = target("pur_return", "im_purinbill", P, E);
            run(rel, "true", "[" + P + "]", "[" + E + "]");
            assertQty("pur_instock", in, hit.contains("pur_instock") ? 4 : 10);
            assertQty("pur_return", ret, hit.contains("pur_return") ? 4 : 10);
        });
        MemoryStore.reset();
        source("im_purreceivebill", P, E, 4);
        long rec = target("pur_receipt", "im_purreceivebill", P, E);
        run("appurreced", "true", "[" + P + "]", "[" + E + "]");
        assertQty("pur_receipt", rec, 4);
        MemoryStore.reset();
        source("im_mdc_omcmplinbill", M, ME, 3);
        long om = target("pur_instock", "im_mdc_omcmplinbill", M, ME);
        run("ominself", "true", "[" + M + "]", "[" + ME + "]");
        assertQty("pur_instock", om, 3);
    }

    @Test
    void nothingFoundThrowsCode003OnlyWhenVerifying() {
        source("im_purinbill", P, E, 4);
        String bills = "[" + P + "]", entries = "[" + E + "]";
        // No target bill exists yet, so both a normal verify and purself with an empty bill list
        // are expected to throw VERIFYSERVICE_CODE_003.
        for (Runnable call : List.<Runnable>of(() -> run("appurin", "true", bills, entries), () -> run("purself", "true", "[]", entries))) {
            assertEquals("VERIFYSERVICE_CODE_003", assertThrows(KDException.class, call::run).getErrorCode().getCode());
        }
        // The same call without isAdd finds nothing too, yet it is expected to return quietly.
        run("appurin", null, bills, entries);
        long in = target("pur_instock", "im_purinbill", P, E);
        // An unknown relation leaves 10/20, while the following call without isAdd still sets 4/8.
        run("bogus", "true", bills, entries);
        assertQty("pur_instock", in, 10);
        run("appurin", null, bills, entries);
        assertQty("pur_instock", in, 4);
    }
}
