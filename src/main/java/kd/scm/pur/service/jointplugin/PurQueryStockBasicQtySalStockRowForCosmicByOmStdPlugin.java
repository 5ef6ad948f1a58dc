/*
 * Builds the OM-side query for the total stock base quantities of sales outbound entries, taking
 * only rows whose business type is OM. The entryid strings of the filtered rows are gathered into
 * a distinct set. That set goes to getStockSumBaseQty as a collection under salOutStockEntryIds.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @Description 采购查询出入库总数量参数处理 兼容OM业务类型
 */
public final class PurQueryStockBasicQtySalStockRowForCosmicByOmStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        // 参数校验
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return null;
        }

        // 业务类型处理
        List<DynamicObject> dys = dynamicObjects.stream().filter(dy -> {
            // Here the business type is always read as a loaded object through getDynamicObject.
            // The order-row plugins also accept a raw Long id.
            return BussinessTypeUtils.checkOmBussinessType(dy.getDynamicObject("businesstype"));
        }).collect(Collectors.toList());

        // Returns null when there are no OM rows, so no call is made.
        if (CollectionUtils.isEmpty(dys)){
            return null;
        }

        // 组装服务入参
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        // 联查库存总数量走OM
        cosmicStdParamArgs.setCloudId("mmc");
        cosmicStdParamArgs.setAppId("om");
        cosmicStdParamArgs.setServiceName("OmForSrmService");
        cosmicStdParamArgs.setMethodName("getStockSumBaseQty");
        // 获取出库单据分录id
        Collection<String> salOutStockEntryIds = new HashSet<>(8);
        for (DynamicObject bill : dys) {
            // Ids stay as strings and are never parsed, so no number-format error can arise here.
            // Empty ids are skipped, and repeats such as "3", "3" collapse to one.
            String entryid = bill.getString("entryid");
            if (entryid != null && !entryid.isEmpty()) {
                salOutStockEntryIds.add(entryid);
            }
        }
        toStockParamMap.put("salOutStockEntryIds", salOutStockEntryIds);
        cosmicStdParamArgs.setParamMap(toStockParamMap);

        return cosmicStdParamArgs;
    }

}
