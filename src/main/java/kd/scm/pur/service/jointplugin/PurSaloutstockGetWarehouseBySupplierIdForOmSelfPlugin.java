/*
 * Builds the OM-side lookup of warehouses by supplier and organisation for sales outbound rows.
 * For each row it reads the supplier and organisation ids through PurModuleReceiptHelper and joins
 * them into a supplierId-orgId text key. The distinct keys go to getWarehouseBySupplierIdAndOrg as
 * a GATHERMAP parameter.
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
import kd.scm.common.util.PurModuleReceiptHelper;

/**
 * @Description: 按供应商和组织查询OM侧仓库 参数处理
 */
public final class PurSaloutstockGetWarehouseBySupplierIdForOmSelfPlugin extends AbstractCustomParamPlugin {

    /**
     * 组装OM侧调用的api参数
     *
     * @param dynamicObjects
     * @return
     */
    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // OM侧api路径
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        cosmicStdParamArgs.setCloudId("mmc");
        cosmicStdParamArgs.setAppId("om");
        cosmicStdParamArgs.setServiceName("OmForSrmService");
        cosmicStdParamArgs.setMethodName("getWarehouseBySupplierIdAndOrg");

        // 封装批量查询参数
        // 查询集合
        Set<String> supplierIdAndOrgIds = new HashSet<>(8);
        for (DynamicObject bill : dynamicObjects) {
            Long supplierId = PurModuleReceiptHelper.getSupplierId(bill);
            Long orgId = PurModuleReceiptHelper.getOrgId(bill);
            // String.valueOf turns a null id into the text "null", so a row with no supplier and
            // org 20 gives "null-20". Rows sharing both ids, such as supplier 10 and org 20, yield
            // the single key "10-20".
            String key = String.valueOf(supplierId) + "-" + String.valueOf(orgId);
            supplierIdAndOrgIds.add(key);
        }

        // Every row adds a key, so the set is empty, and null is returned, only when the input
        // list is empty.
        if (CollectionUtils.isEmpty(supplierIdAndOrgIds)) {
            return null;
        }
        cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
        Map<String, Object> supplierIdAndOrgIdParamMap = new HashMap<>(16);
        supplierIdAndOrgIdParamMap.put("supplierIdAndOrgId", supplierIdAndOrgIds);
        cosmicStdParamArgs.setParamMap(supplierIdAndOrgIdParamMap);

        return cosmicStdParamArgs;
    }

}
