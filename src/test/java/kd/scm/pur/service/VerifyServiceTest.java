/*
 * Exercises the verify service against bills in the in-memory store. Each test saves a target bill
 * whose single materialentry row holds 10 unmatched and 20 unmatched base quantity. It then sends
 * verify or unverify rows through one of the service's entry points (execute, apVerify/apUnVerify
 * or execVerifyData) and reloads the bill to compare both quantities. A test passes only if verify
 * subtracts the requested amounts and unverify adds them back. MemoryStore is reset before each
 * test so bills saved by one test never reach another.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.Bills.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.stub.MemoryStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class VerifyServiceTest {

    /**
     * Source entry ids, stored in srcentryid on target rows and sent as entrypk in request rows;
     * two values let one test tell bills on different entries apart.
     */
    private static final long E1 = 100000000011L, E2 = 100000000012L;
    private final VerifyService svc = new VerifyService();

    @BeforeEach
    void reset() {
        MemoryStore.reset();
    }

    /**
     * Returns the id the store assigns on save, which the assertions later use to reload the bill.
     */
    private static long target(String entity, long srcEntry) {
        DynamicObject b = bill(entity, "billno", "T1");
        row(b, "materialentry", "srcentryid", srcEntry, "unmatchqty", BigDecimal.TEN, "unmatchbaseqty", new BigDecimal(20));
        return save(b).getLong("id");
    }

    /**
     * compareTo is used instead of equals so scale is ignored, e.g. 7 and 7.00 match; the entity
     * name labels a failing assertion.
     */
    private static void assertQty(String entity, long pk, int qty, int base) {
        DynamicObject r = load(entity, pk).getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, BigDecimal.valueOf(qty).compareTo(r.getBigDecimal("unmatchqty")), entity);
        assertEquals(0, BigDecimal.valueOf(base).compareTo(r.getBigDecimal("unmatchbaseqty")), entity);
    }

    /**
     * Extra arguments are read as key/value pairs, so line(rel, e, 3, 6, "dataChannel", "ierp")
     * adds dataChannel=ierp. Map.of rejects null values, so qty and base must be non-null.
     */
    private static Map<String, Object> line(String rel, long entry, Object qty, Object base, Object... more) {
        Map<String, Object> m = new HashMap<>(Map.of("entity", "ap_finapbill", "pk", 100000000001L, "entrypk", entry,
                "verifyrelation", rel, "verifyqty", qty, "verifybaseqty", base));
        for (int i = 0; i < more.length; i += 2) {
            m.put((String) more[i], more[i + 1]);
        }
        return m;
    }

    @Test
    void doExecuteVerifiesThenUnverifies() throws Exception {
        long pk = target("pur_instock", E1);
        CommonParam p = new CommonParam();
        // Verifying 3 with base 6 is expected to take 10/20 down to 7/14, and unverifying the same
        // request to restore 10/20.
        p.put("disposelist", List.of(line("appurin", E1, 3, 6)));
        p.put("isverify", true);
        assertEquals(true, svc.execute(p, null).get("success"));
        assertQty("pur_instock", pk, 7, 14);
        p.put("isverify", false);
        assertEquals(true, svc.execute(p, null).get("success"));
        assertQty("pur_instock", pk, 10, 20);
    }

    @Test
    void apVerifyIerpAndApUnVerifyCosmicDefault() {
        long pk = target("pur_instock", E1);
        // Verify is sent with dataChannel ierp and unverify with no channel; both are expected to
        // move the quantities the same way.
        svc.apVerify(List.of(line("appurin", E1, 3, 6, "dataChannel", "ierp")));
        assertQty("pur_instock", pk, 7, 14);
        svc.apUnVerify(List.of(line("appurin", E1, 3, 6)));
        assertQty("pur_instock", pk, 10, 20);
    }

    @Test
    void execVerifyDataXkCloudGroupsByRelation() {
        long in = target("pur_instock", E1), rec = target("pur_receipt", E2);
        // Two relations in one JSON payload: appurin should reach only pur_instock (10-3=7) and
        // appurreced only pur_receipt (10-1=9).
        String json = JSON.toJSONString(List.of(line("appurin", E1, 3, 6), line("appurreced", E2, 1, 2)));
        svc.execVerifyData(json, true);
        assertQty("pur_instock", in, 7, 14);
        assertQty("pur_receipt", rec, 9, 18);
        svc.execVerifyData(json, false);
        assertQty("pur_receipt", rec, 10, 20);
    }

    @Test
    void rule_badParametersRefusedWithCode002() throws Exception {
        // Each of these is expected to fail with VERIFYSERVICE_CODE_002: a param that is not a
        // CommonParam, an empty or null row list, an empty string and malformed JSON.
        Executable[] calls = {() -> svc.execute("x", null), () -> svc.apVerify(List.of()), () -> svc.apUnVerify(null),
            () -> svc.execVerifyData("", true), () -> svc.execVerifyData("{oops", true)};
        for (Executable call : calls) {
            assertEquals("VERIFYSERVICE_CODE_002", assertThrows(KDException.class, call).getErrorCode().getCode());
        }
        long pk = target("pur_instock", E1);
        CommonParam p = new CommonParam();
        p.put("disposelist", List.of(line("appurin", E1, 3, 6)));
        // isverify passed as the text "true" rather than a Boolean gives a result without a
        // success entry and leaves the bill at 10/20.
        p.put("isverify", "true");
        assertNull(svc.execute(p, null).get("success"));
        assertQty("pur_instock", pk, 10, 20);
    }

    @Test
    void rule_rowsMergedByEntrypkUnknownRelationSkippedUnknownChannelIgnored() {
        long a = target("pur_instock", E1), b = target("pur_instock", E2);
        // The bogus row is skipped, so bill b stays at 10/20. The two appurin rows share entrypk
        // E1 and are expected to merge, with the text "3" and "1" read as numbers: qty 2+3=5 and
        // base 4+1=5, giving 10-5=5 and 20-5=15.
        svc.apVerify(List.of(line("bogus", E2, 5, 5), line("appurin", E1, 2, 4), line("appurin", E1, "3", "1")));
        assertQty("pur_instock", a, 5, 15);
        assertQty("pur_instock", b, 10, 20);
        // An unrecognised dataChannel is expected to change nothing, so the bill stays at 5/15.
        svc.apVerify(List.of(line("appurin", E1, 1, 1, "dataChannel", "other")));
        assertQty("pur_instock", a, 5, 15);
    }

    @Test
    void rule_relationPicksTargetBills() {
        String[] ents = {"pur_instock", "pur_receipt", "pur_return"};
        // Each value lists the entities the relation should reach; contains on that text decides
        // whether a bill drops by 1 or stays at 10/20. For example, purself reaches pur_instock
        // and pur_return but not pur_receipt.
        Map.of("appurin", "pur_instock", "appurreced", "pur_receipt", "appurreturn", "pur_return",
                "purself", "pur_instock,pur_return", "ominself", "pur_instock,pur_return").forEach((rel, hit) -> {
                    // The store is reset on every pass, so each relation starts from three fresh
                    // bills.
                    MemoryStore.reset();
                    long[] pks = new long[3];
                    for (int i = 0; i < 3; i++) {
                        pks[i] = target(ents[i], E1);
                    }
                    svc.apVerify(List.of(line(rel, E1, 1, 1)));
                    for (int i = 0; i < 3; i++) {
                        int d = hit.contains(ents[i]) ? 1 : 0;
                        assertQty(ents[i], pks[i], 10 - d, 20 - d);
                    }
                });
    }
}
