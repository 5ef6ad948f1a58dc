/*
 * Loads the sales outbound stock bills whose ids arrive under the "ids" key of the parameter map.
 * It then runs the "pushmoduledelivery" operation on all of them in one call, after setting two
 * option variables.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 *  后台执行销售发货单的推送信息操作
 *
 */
public final class PurSalOutAuditAutoModuleDeliveryService {

    public void autoCreateModuleDeliveryService(Map<String, Object> paramMap) {
        Object ids = paramMap.get("ids");
        // A missing "ids" entry ends the call quietly, with nothing loaded and no operation run.
        if (ids == null){
            return;
        }
        // The value must be a List, and its elements are passed unchanged to the load as primary
        // keys.
        List<Long> idList = (List<Long>)ids;
        DynamicObjectType dt = BusinessDataServiceHelper.newDynamicObject("pur_saloutstock").getDynamicObjectType();
        DynamicObject[] loads = BusinessDataServiceHelper.load(idList.toArray(), dt);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", String.valueOf(true));
        // 操作执行
        OperationServiceHelper.executeOperate("pushmoduledelivery","pur_saloutstock", loads, option);
    }
}
