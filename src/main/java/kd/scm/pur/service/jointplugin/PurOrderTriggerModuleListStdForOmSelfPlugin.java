/*
 * Builds the request that asks the OM service to auto-push manufacturing stock documents for
 * purchase order rows. It collects the distinct manufacturing order entry ids from the rows. When
 * there is at least one, it wraps them in a GATHERMAP parameter map under the key orderEntryIds.
 */
package kd.scm.pur.service.jointplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * @Description 采购订单触发预处理 参数处理
 */
public final class PurOrderTriggerModuleListStdForOmSelfPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // 封装调用OM侧的API
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        // Cloud, app, service and method together name the remote target, and all four are set
        // before any row is read.
        cosmicStdParamArgs.setCloudId("mmc");
        cosmicStdParamArgs.setAppId("om");
        cosmicStdParamArgs.setServiceName("MftstockAutoPushService");
        cosmicStdParamArgs.setMethodName("mftstockAutoPushByOrderEntryIds");

        // 获取关联单据id
        Set<Long> orderEntryIds = new HashSet<>(1024);
        for (DynamicObject entry : dynamicObjects) {
            // Blank or missing ids are skipped, and a non-numeric value makes Long.parseLong throw
            // NumberFormatException. The set drops duplicates, so rows "7", "7" and "" give {7}.
            String mftorderentryid = entry.getString("mftorderentryid");
            if (mftorderentryid != null && !mftorderentryid.isEmpty()) {
                orderEntryIds.add(Long.parseLong(mftorderentryid));
            }
        }

        // When no id was found this returns null and builds no remote call, even though the target
        // is already filled in.
        if (CollectionUtils.isEmpty(orderEntryIds)){
            return null;
        }
        cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
        Map<String, Object> orderEntryIdsParamMap = new HashMap<>(16);
        orderEntryIdsParamMap.put("orderEntryIds",orderEntryIds);
        cosmicStdParamArgs.setParamMap(orderEntryIdsParamMap);

        return cosmicStdParamArgs;
    }

}
