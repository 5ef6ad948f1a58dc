/*
 * Entry point for the local data channel. checkVerifyRelation tells whether a relation has
 * write-back targets, and storeVerifyDataFactory hands the map's values to the shared write-back
 * routine.
 */
package kd.scm.pur.common.util;

import java.util.Map;
import java.util.Set;

import kd.scm.pur.common.consts.APVerifyEntryVo;

/**
 * 核销数据反写（ierp 数据通道）
 */
public final class StoreVerifyServiceDataLocalUtil {

    private StoreVerifyServiceDataLocalUtil() {
    }

    /**
     * 是否是协同处理的核销关系
     */
    public static boolean checkVerifyRelation(String verifyRelation) {
        // True only for relations listed in the shared target table; appurin, for example, is
        // true.
        return StoreVerifyServiceDataUtil.VERIFY_TARGETS.containsKey(verifyRelation);
    }

    public static void storeVerifyDataFactory(String verifyRelation, Set<Long> bills,
                                              Map<Long, APVerifyEntryVo> verifyEntryModelMap, boolean isAdd) {
        StoreVerifyServiceDataUtil.storeVerifyData(verifyRelation, bills, verifyEntryModelMap.values(), isAdd);
    }
}
