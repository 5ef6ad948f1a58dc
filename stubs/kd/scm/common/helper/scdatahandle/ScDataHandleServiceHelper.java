// Stand-in for the shared supply-chain library: runs a scene's operation on bills.
package kd.scm.common.helper.scdatahandle;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ScDataHandleServiceHelper {

    public static ScDataHandleResult executeHandle(String scene, DynamicObject[] bills) {
        ScDataHandleResult result = new ScDataHandleResult();
        result.setStartTime(TimeServiceHelper.now());
        String entity = bills.length == 0 ? "" : bills[0].getDynamicObjectType().getName();
        result.setSuccess(OperationServiceHelper.executeOperate(scene, entity, bills, OperateOption.create()).isSuccess());
        return result;
    }
}
