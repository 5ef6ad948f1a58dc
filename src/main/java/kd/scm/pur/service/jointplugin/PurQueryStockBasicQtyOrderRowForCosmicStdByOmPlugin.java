/*
 * Builds the OM-side query for the inbound base quantities of purchase order entries, keeping only
 * rows whose business type counts as OM. Rows are filtered first. Their poentryid values are then
 * parsed into a set of longs, which goes into the map under coreBillEntryIds as a plain
 * collection. The IM sibling runs the negated filter against a different service.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @Description 获取订单分录入库数量 参数处理 OM业务类型处理
 */
public final class PurQueryStockBasicQtyOrderRowForCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        // 业务类型控制
        List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();
        List<DynamicObject> dys = new ArrayList<>(8);
        for (DynamicObject dy : dynamicObjects) {
            // The business type may arrive as a raw id or as a loaded object, so both forms are
            // checked. Any other value, such as null, drops the row here.
            Object businesstypeId = dy.get("businesstype");
            if (businesstypeId instanceof Long) {
                // id处理
                if (pmOmBussnissTypeIds.contains(businesstypeId)) {
                    dys.add(dy);
                }
            } else if (businesstypeId instanceof DynamicObject) {
                // 缓存对象处理
                if (BussinessTypeUtils.checkOmBussinessType((DynamicObject) businesstypeId)) {
                    dys.add(dy);
                }
            }
        }

        // Returns null when no row is of OM type, so nothing is sent.
        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }

        // 组装服务入参
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        cosmicStdParamArgs.setCloudId("mmc");
        // 内部打OM
        cosmicStdParamArgs.setAppId("om");
        cosmicStdParamArgs.setServiceName("OmForSrmService");
        cosmicStdParamArgs.setMethodName("getInWarehouseBaseQtyByMainBillId");
        // 获取关联单据id
        Collection<Long> coreBillEntryIds = new HashSet<>(1024);
        for (DynamicObject bill : dys) {
            // Empty ids are skipped, and non-numeric ones make Long.parseLong throw. The same "12"
            // on two rows yields the single id 12. Unlike the IM variant, the set goes into the
            // map as a collection, not as a JSON string.
            String poEntryId = bill.getString("poentryid");
            if (poEntryId != null && !poEntryId.isEmpty()) {
                coreBillEntryIds.add(Long.parseLong(poEntryId));
            }
        }
        toStockParamMap.put("coreBillEntryIds", coreBillEntryIds);
        cosmicStdParamArgs.setParamMap(toStockParamMap);

        return cosmicStdParamArgs;
    }

}
