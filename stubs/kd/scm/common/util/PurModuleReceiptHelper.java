// Stand-in for the shared supply-chain library: module receipt joint calls and their callback.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public class PurModuleReceiptHelper {

    private static final Log log = LogFactory.getLog(PurModuleReceiptHelper.class);

    private static final String[] DOWNSTREAM_FIELDS = {"downstreambilltype", "downstreambillno", "downstreambillid",
            "downstreambillentryid"};

    public static Long getSupplierId(DynamicObject bill) {
        return pk(bill.get("supplier"));
    }

    public static Long getOrgId(DynamicObject bill) {
        return pk(bill.get("org"));
    }

    private static Long pk(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** The OM call that deletes the downstream bills: each bill type with the set of its bill ids. */
    public static ScMultiCosmicStdParamArgs assembleUnConfirmDeleteDownStreamParam(List<DynamicObject> rows) {
        Map<String, Set<String>> downStreamBills = new HashMap<>();
        for (DynamicObject row : rows) {
            String billId = row.getString("downstreambillid");
            if (StringUtils.isNotBlank(billId)) {
                downStreamBills.computeIfAbsent(row.getString("downstreambilltype"), k -> new LinkedHashSet<>()).add(billId);
            }
        }
        ScMultiCosmicStdParamArgs args = new ScMultiCosmicStdParamArgs();
        args.setCloudId("mmc");
        args.setAppId("om");
        args.setServiceName("OmForSrmService");
        args.setMethodName("deleteDownStreamBills");
        args.setParamType(MServiceParamType.GATHERMAP);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("downStreamBills", downStreamBills);
        args.setParamMap(paramMap);
        return args;
    }

    /** On success clears the downstream data of the receipts handled; else logs the message. */
    public static void moduleReceiptUnConfirmCallback(MultiDataHandleResult result) {
        if (!result.isSuccess()) {
            log.warn("module receipt unconfirm failed: {}", result.getMessage());
            return;
        }
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : result.getDynamicObjects()) {
            ids.add(row.get("id"));
        }
        DynamicObject[] receipts = BusinessDataServiceHelper.load("pur_modulereceipt", "id",
                new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject receipt : receipts) {
            for (DynamicObject entry : receipt.getDynamicObjectCollection("materialentry")) {
                for (String field : DOWNSTREAM_FIELDS) {
                    entry.set(field, null);
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(receipts);
    }
}
