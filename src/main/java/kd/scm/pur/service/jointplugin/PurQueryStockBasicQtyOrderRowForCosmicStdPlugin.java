/*
 * Builds the IM-side query for the inbound base quantities of purchase order entries, keeping only
 * rows whose business type is not OM. After filtering, it gathers the distinct poentryid values as
 * longs. It serialises them to JSON and places that text under coreBillEntryIds for the
 * getMainSumBaseQty call.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @Description 获取订单分录入库数量 参数处理 im业务类型处理
 */
public final class PurQueryStockBasicQtyOrderRowForCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        if (CollectionUtils.isEmpty(dynamicObjects)){
            return null;
        }

        // 业务类型控制
        List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();
        List<DynamicObject> dys = new ArrayList<>(8);
        for (DynamicObject dy : dynamicObjects) {
            // A business type that is neither a Long id nor a loaded object, for example null,
            // matches neither branch. Such a row is dropped here as well as in the OM plugin.
            Object businesstypeId = dy.get("businesstype");
            if (businesstypeId instanceof Long) {
                // id处理
                if (!pmOmBussnissTypeIds.contains(businesstypeId)) {
                    dys.add(dy);
                }
            } else if (businesstypeId instanceof DynamicObject) {
                // 缓存对象处理
                if (!BussinessTypeUtils.checkOmBussinessType((DynamicObject) businesstypeId)) {
                    dys.add(dy);
                }
            }
        }

        // When every row is OM-typed, the result is null and no IM call is built.
        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }

        // 组装服务入参
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        cosmicStdParamArgs.setCloudId("scmc");
        cosmicStdParamArgs.setAppId("im");
        cosmicStdParamArgs.setServiceName("PoToReceiveBotpService");
        cosmicStdParamArgs.setMethodName("getMainSumBaseQty");
        // 获取关联单据id
        Collection<Long> coreBillEntryIds = new HashSet<>(1024);
        for (DynamicObject bill : dys) {
            // Blank ids are skipped, and non-numeric text makes Long.parseLong throw. For rows
            // "5", "5" and "9" the set holds 5 and 9.
            String poEntryId = bill.getString("poentryid");
            if (poEntryId != null && !poEntryId.isEmpty()) {
                coreBillEntryIds.add(Long.parseLong(poEntryId));
            }
        }
        // The IM service receives the ids as one JSON string, while the OM variant passes the
        // collection itself.
        toStockParamMap.put("coreBillEntryIds", SerializationUtils.toJsonString(coreBillEntryIds));
        cosmicStdParamArgs.setParamMap(toStockParamMap);

        return cosmicStdParamArgs;
    }

}
