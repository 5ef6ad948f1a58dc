/*
 * Supplies the purchase-receipt confirmation-reversal flow with the rows it reads and the OM-side
 * call it makes. The framework loads rows through getProperty and getGroupKeys and passes them to
 * assembleJointParam, which leaves building the request to PurModuleReceiptHelper. The call result
 * then goes to callBack, which runs the base handling and then the helper's callback.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.PurModuleReceiptHelper;

/**
 * @Description: 采购入库单确认删除下游业务
 */
public final class PurModuleReceiptUnConfirmStdForOmSelfPlugin extends AbstractCustomParamPlugin {

    /**
     * 重写获取单据数据的方法
     *
     * @param pkIds
     * @return
     */
    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        // Uses the inherited query, so the loaded fields are the ones listed in getProperty below.
        return queryDynamicObjects(pkIds);
    }

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<String>(1);
        propertys.add("id");
        propertys.add("cfmstatus");
        // The text after the space is an alias, so the material-entry fields come back as flat
        // downstreambilltype and downstreambillid columns.
        propertys.add("materialentry.downstreambilltype downstreambilltype");
        propertys.add("materialentry.downstreambillid downstreambillid");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<String>(1);
        // Grouping uses the aliases, not the dotted entry paths, so these names must stay in step
        // with getProperty.
        groupKey.add("id");
        groupKey.add("cfmstatus");
        groupKey.add("downstreambilltype");
        groupKey.add("downstreambillid");

        return groupKey;
    }

    /**
     * 组装调OM的参数
     *
     * @param dynamicObjects
     * @return
     */
    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // An empty or null list gives null, so no downstream call is assembled.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        // 封装参数
        return PurModuleReceiptHelper.assembleUnConfirmDeleteDownStreamParam(dynamicObjects);
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base handling runs first, and the helper sees the result only after it.
        super.callBack(scDataHandleResult);
        PurModuleReceiptHelper.moduleReceiptUnConfirmCallback(scDataHandleResult);
    }
}
