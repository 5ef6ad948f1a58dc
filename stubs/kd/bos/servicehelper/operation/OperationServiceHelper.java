// Stand-in for the host platform: runs save, submit, audit, unaudit and delete on the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.MemoryStore;

public class OperationServiceHelper {

    private static final Log log = LogFactory.getLog(OperationServiceHelper.class);

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        List<Object> errors = new ArrayList<>();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.get(entityNumber, pk);
            if (bill == null) {
                errors.add(pk);
            } else {
                bills.add(bill);
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
        for (Object pk : errors) {
            result.addError(entityNumber + " " + pk + " does not exist");
        }
        return result;
    }

    /**
     * The option is ignored and no validators or operation plugins run. The platform's
     * executeOperate runs both.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            String status = bill.getString("billstatus");
            String from;
            String to;
            switch (operationKey) {
                case "save":
                    if (status == null || status.isEmpty()) {
                        bill.set("billstatus", "A");
                    }
                    MemoryStore.save(bill);
                    result.getSuccessPkIds().add(bill.getPkValue());
                    continue;
                case "delete":
                    if ("C".equals(status) || !MemoryStore.remove(entityNumber, pk)) {
                        result.addError(entityNumber + " " + pk + " in status " + status + " cannot be deleted");
                    } else {
                        result.getSuccessPkIds().add(pk);
                    }
                    continue;
                case "submit":
                    from = "A";
                    to = "B";
                    break;
                case "audit":
                    from = "B";
                    to = "C";
                    break;
                case "unaudit":
                    from = "C";
                    to = "A";
                    break;
                // Any other operation key changes nothing and is reported as a success. The
                // platform runs the operation defined on the entity.
                default:
                    log.info("operation {} on {} {}", operationKey, entityNumber, pk);
                    result.getSuccessPkIds().add(pk);
                    continue;
            }
            if (!from.equals(status) || MemoryStore.get(entityNumber, pk) == null) {
                result.addError(entityNumber + " " + pk + " in status " + status + " cannot " + operationKey);
            } else {
                bill.set("billstatus", to);
                MemoryStore.save(bill);
                result.getSuccessPkIds().add(pk);
            }
        }
        log.info("operation {} on {}: {} {}", operationKey, entityNumber, result.getSuccessPkIds(),
                Arrays.toString(result.getAllErrorOrValidateInfo().toArray()));
        return result;
    }
}
