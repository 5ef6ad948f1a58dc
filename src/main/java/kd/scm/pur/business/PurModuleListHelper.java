/*
 * Unaudits and then deletes the component-list bills linked to the given production-order entry
 * ids, and returns a map describing the delete. The bills are found by mftorderentryid. Their
 * primary keys go to both operations with the same option. Only the delete's outcome is reported.
 */
package kd.scm.pur.business;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 组件清单
 */
public final class PurModuleListHelper {

    private static final Log log = LogFactory.getLog(PurModuleListHelper.class);

    private static final String PUR_MODULELIST = "pur_modulelist";

    private PurModuleListHelper() {
    }

    /**
     * 反审核并删除生产订单分录对应的组件清单，返回 success、message 和删除的 ids
     */
    public static Map<String, Object> unAuditAndDeletePurModuleList(List<String> mftorderentryids) {
        // Only the id field is loaded, since the operations need nothing but primary keys; an
        // empty id list finds no bills and leaves pks empty.
        DynamicObject[] moduleLists = BusinessDataServiceHelper.load(PUR_MODULELIST, "id",
                new QFilter[] {new QFilter("mftorderentryid", "in", mftorderentryids)});
        Object[] pks = Arrays.stream(moduleLists).map(DynamicObject::getPkValue).toArray();
        OperateOption option = OperateOption.create();
        // Both flags are passed as the text values "false" and "true", because setVariableValue
        // takes strings.
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        // Unaudit runs first, and its result is not inspected; the delete that follows runs on the
        // same keys either way.
        OperationServiceHelper.executeOperate("unaudit", PUR_MODULELIST, pks, option);
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", PUR_MODULELIST, pks, option);
        log.info("PurModuleListHelper#unAuditAndDeletePurModuleList deleted {}", deleteResult.getSuccessPkIds());
        // success, message and ids all come from the delete result, and ids holds only the keys
        // the delete reports as successful.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", deleteResult.isSuccess());
        result.put("message", deleteResult.getMessage());
        result.put("ids", deleteResult.getSuccessPkIds());
        return result;
    }
}
