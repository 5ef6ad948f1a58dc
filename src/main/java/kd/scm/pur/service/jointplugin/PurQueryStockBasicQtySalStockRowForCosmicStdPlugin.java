/*
 * Builds the IM-side query for the total stock base quantities of sales outbound entries, using
 * rows whose business type is not OM. It collects the distinct entryid strings, serialises the set
 * to JSON and sends it under salOutStockEntryIds. The target is IM's getStockSumBaseQty, the same
 * method name the OM variant calls on a different service.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @Description 采购订单分录出入库数量参数处理  im业务类型走im
 */
public final class PurQueryStockBasicQtySalStockRowForCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        // 参数校验
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            // A null or empty input list gives null before any filtering.
            return null;
        }

        // 业务类型处理
        List<DynamicObject> dys = dynamicObjects.stream().filter(dy -> {
            // This is the same check as the OM variant, negated, so each row is picked by exactly
            // one of the two plugins.
            // 过滤出非OM的
            return !BussinessTypeUtils.checkOmBussinessType(dy.getDynamicObject("businesstype"));
        }).collect(Collectors.toList());

        // If every row is OM-typed, nothing is left for IM and null is returned.
        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }

        // 组装服务入参
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        // 联查库存总数量走IM
        cosmicStdParamArgs.setCloudId("scmc");
        cosmicStdParamArgs.setAppId("im");
        cosmicStdParamArgs.setServiceName("PoToReceiveBotpService");
        cosmicStdParamArgs.setMethodName("getStockSumBaseQty");
        // 获取出库单据分录id
        Collection<String> salOutStockEntryIds = new HashSet<>(1024);
        for (DynamicObject bill : dys) {
            // Entry ids are kept as text: empty ones are dropped and duplicates merge, so "4", "4"
            // and "" yield one id.
            String entryid = bill.getString("entryid");
            if (entryid != null && !entryid.isEmpty()) {
                salOutStockEntryIds.add(entryid);
            }
        }
        // Unlike the OM variant, the ids travel as a single JSON string rather than as a
        // collection.
        toStockParamMap.put("salOutStockEntryIds", SerializationUtils.toJsonString(salOutStockEntryIds));
        cosmicStdParamArgs.setParamMap(toStockParamMap);

        return cosmicStdParamArgs;
    }

}
