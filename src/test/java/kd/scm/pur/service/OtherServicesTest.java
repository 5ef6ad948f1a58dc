/*
 * Tests XKNewChangeService and PurSalOutAuditAutoModuleDeliveryService by recording the operations
 * they run. A java.util.logging handler on OperationServiceHelper's logger collects each message
 * that has no colon, giving entries of the form "operation <op> on <entity> <id>". setUp resets
 * MemoryStore and attaches the handler, each test builds bills and calls a service, then compares
 * the collected list. tearDown detaches the handler again.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.Bills.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OtherServicesTest {

    /**
     * The logger name must match the one OperationServiceHelper logs to, or nothing is captured.
     */
    private static final Logger OPS = Logger.getLogger("kd.bos.servicehelper.operation.OperationServiceHelper");
    private static final long CH = 100000000077L;
    /**
     * The list is a per-instance field, so it starts empty in every test because JUnit creates a
     * new test instance each time.
     */
    private final List<String> ran = new ArrayList<>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord r) {
            // Messages containing a colon are left out. Only the colon-free operation lines are
            // compared.
            if (!r.getMessage().contains(":")) {
                ran.add(r.getMessage());
            }
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        OPS.addHandler(handler);
    }

    @AfterEach
    void tearDown() {
        // The logger is static and shared, so without this removal handlers from earlier tests
        // would keep adding to their own lists.
        OPS.removeHandler(handler);
    }

    /**
     * No id is given, so the id read back after save is the one the store assigns. The single row
     * puts the order on channel CH.
     */
    private static long order(String no, String cfm) {
        DynamicObject o = bill("pur_order", "billno", no, "cfmstatus", cfm);
        row(o, "materialentry", "jointdatachannelid", CH);
        return save(o).getLong("id");
    }

    /**
     * The scheme ties an execute scene, looked up by number, to channel CH, and it is saved either
     * enabled or disabled.
     */
    private static void scheme(String scene, boolean enable) {
        save(bill("pbd_dataexecutescheme", "executescene", bill("pbd_executescene", "number", scene),
                "executechannel", bill("pbd_channel", "id", CH), "enable", enable));
    }

    @Test
    void writeBackStatusRerunsConfirmOrUnconfirm() {
        long a = order("PO1", "A"), b = order("PO2", "B");
        order("PO3", "C");
        new XKNewChangeService().writeBackStatus(List.of("PO1", "PO2", "PO3"));
        // Status A reruns orderunconfirm and status B reruns orderconfirm. PO3 in status C runs
        // nothing, and the list follows the order of the bill numbers.
        assertEquals(List.of("operation orderunconfirm on pur_order " + a, "operation orderconfirm on pur_order " + b), ran);
    }

    @Test
    void enabledDataExecuteSchemeSkipsHandling() {
        long a = order("PO1", "A");
        order("PO2", "B");
        // An enabled orderconfirm scheme on CH suppresses PO2's confirm. The disabled unconfirm
        // scheme still lets PO1's unconfirm run.
        scheme("orderconfirm", true);
        scheme("orderunconfirm", false);
        new XKNewChangeService().writeBackStatus(List.of("PO1", "PO2"));
        assertEquals(List.of("operation orderunconfirm on pur_order " + a), ran);
        // a later bill with no channel of its own stands for the default channel, not the earlier bill's
        long c = save(bill("pur_order", "billno", "PO3", "cfmstatus", "B")).getLong("id");
        ran.clear();
        new XKNewChangeService().writeBackStatus(List.of("PO2", "PO3"));
        assertEquals(2, ran.size());
        assertTrue(ran.contains("operation orderconfirm on pur_order " + c), ran::toString);
    }

    @Test
    void autoCreateModuleDeliveryRunsPushOnSaleOutBills() {
        long id = save(bill("pur_saloutstock", "billno", "SO1")).getLong("id");
        PurSalOutAuditAutoModuleDeliveryService s = new PurSalOutAuditAutoModuleDeliveryService();
        s.autoCreateModuleDeliveryService(new HashMap<>());
        // An empty map, which has no ids, runs no operation.
        assertTrue(ran.isEmpty());
        s.autoCreateModuleDeliveryService(Map.of("ids", List.of(id)));
        assertEquals(List.of("operation pushmoduledelivery on pur_saloutstock " + id), ran);
    }
}
