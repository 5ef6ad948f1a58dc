/*
 * Pushes sale-out bills to acceptance bills through the conversion service and saves the results.
 * Every materialentry row of every given bill becomes one selected row. The push builds target
 * objects, and the save then runs with paramMap's pairs as operation variables. The targets are
 * returned, or an empty list when the push reports failure.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 发货单下推验收单
 */
public final class PurSalStockPushHelper {

    private static final Log log = LogFactory.getLog(PurSalStockPushHelper.class);

    private PurSalStockPushHelper() {
    }

    /**
     * 发货单分录下推验收单并保存，paramMap 作为保存操作的变量；返回生成的验收单
     */
    public static List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> bills, Map<String, String> paramMap) {
        // One selected row per entry: two bills with 3 and 2 rows give 5 selected rows, each
        // holding its bill pk and entry pk.
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
                row.setEntryEntityKey("materialentry");
                row.setEntryPrimaryKeyValue(entry.getPkValue());
                selectedRows.add(row);
            }
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pur_saloutstock");
        pushArgs.setTargetEntityNumber("pur_accept");
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // When the push fails, its message is only logged, and no save runs.
        if (!result.isSuccess()) {
            log.warn("PurSalStockPushHelper#pushAcceptBillByPurSaloutstock {}", result.getMessage());
            return new ArrayList<>();
        }
        // The pur_accept entity type is passed, so the target objects are built against that
        // metadata.
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                EntityMetadataCache.getDataEntityType("pur_accept"));
        OperateOption option = OperateOption.create();
        // Each paramMap entry becomes an operation variable with the same name and value.
        paramMap.forEach(option::setVariableValue);
        // The save's result is not inspected; the targets are returned whatever it reports.
        OperationServiceHelper.executeOperate("save", "pur_accept", targets.toArray(new DynamicObject[0]), option);
        return targets;
    }
}
