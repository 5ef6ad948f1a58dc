/*
 * Writes accounts-payable verify quantities back onto downstream stock bills. VERIFY_TARGETS maps
 * each verify relation to the stock entities it touches. storeVerifyData indexes the verify
 * entries by entry pk as text, loads the target bills whose materialentry srcentryid is among
 * those keys, and shifts each matching row's unmatchqty and unmatchbaseqty. The factory method
 * here and those in the two channel utilities all end in storeVerifyData.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.common.consts.APVerifyEntryVo;

/**
 * 核销数据反写：按核销关系找到下游入库、收货、退库单，回写未核销数量
 */
public final class StoreVerifyServiceDataUtil {

    private static final Log log = LogFactory.getLog(StoreVerifyServiceDataUtil.class);

    /**
     * 核销关系对应的下游单据
     */
    static final Map<String, String[]> VERIFY_TARGETS = Map.of(
            "appurin", new String[] {"pur_instock"},
            "appurreced", new String[] {"pur_receipt"},
            "appurreturn", new String[] {"pur_return"},
            "purself", new String[] {"pur_instock", "pur_return"},
            "ominself", new String[] {"pur_instock", "pur_return"});

    private StoreVerifyServiceDataUtil() {
    }

    public static void storeVerifyDataFactory(String verifyRelation, Set<Long> bills,
                                              Map<Long, APVerifyEntryVo> verifyEntryModelMap, boolean isAdd) {
        storeVerifyData(verifyRelation, bills, verifyEntryModelMap.values(), isAdd);
    }

    /**
     * 核销时从 unmatchqty/unmatchbaseqty 减去核销数量，反核销时加回；按分录的 srcentryid 匹配核销分录
     */
    static void storeVerifyData(String verifyRelation, Set<Long> bills, Collection<APVerifyEntryVo> entries,
                                boolean isAdd) {
        log.info("StoreVerifyServiceDataUtil#storeVerifyData#{} bills {} entries {}", verifyRelation, bills, entries);
        // Entries that share a pk overwrite one another here, so only the last one for each pk is
        // applied.
        Map<String, APVerifyEntryVo> entryMap = new HashMap<>(entries.size());
        for (APVerifyEntryVo entry : entries) {
            entryMap.put(String.valueOf(entry.getEntryPk()), entry);
        }
        // isAdd subtracts: unmatchqty 10 with verifyQty 2 becomes 8 when isAdd is true and 12 when
        // it is false.
        BigDecimal sign = isAdd ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        // An unlisted relation yields an empty array, so nothing is loaded or saved.
        for (String storeEntity : VERIFY_TARGETS.getOrDefault(verifyRelation, new String[0])) {
            DynamicObject[] storeBills = BusinessDataServiceHelper.load(storeEntity,
                    "materialentry.srcentryid,materialentry.unmatchqty,materialentry.unmatchbaseqty",
                    new QFilter[] {new QFilter("materialentry.srcentryid", "in", entryMap.keySet())});
            // Entities with no matching bill are not saved.
            if (storeBills.length == 0) {
                continue;
            }
            for (DynamicObject bill : storeBills) {
                for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                    // Rows in a loaded bill whose srcentryid is not a key keep their quantities.
                    APVerifyEntryVo entry = entryMap.get(row.getString("srcentryid"));
                    if (entry != null) {
                        row.set("unmatchqty", row.getBigDecimal("unmatchqty").add(entry.getVerifyQty().multiply(sign)));
                        row.set("unmatchbaseqty",
                                row.getBigDecimal("unmatchbaseqty").add(entry.getVerifyBaseQty().multiply(sign)));
                    }
                }
            }
            SRMStoreDataTraceHelper.saveStoreData(storeBills);
        }
    }
}
