/*
 * Entry point for the channel whose verify maps are keyed by text pks; the keys are dropped and
 * the values go to the same write-back routine as the local channel's.
 */
package kd.scm.pur.common.util;

import java.util.Map;
import java.util.Set;

import kd.scm.pur.common.consts.APVerifyEntryVo;

/**
 * 核销数据反写（XkCloud 数据通道，分录按文本主键）
 */
public final class StoreVerifyServiceXkDataUtil {

    private StoreVerifyServiceXkDataUtil() {
    }

    public static void storeVerifyDataFactory(String verifyRelation, Set<Long> bills,
                                              Map<String, APVerifyEntryVo> verifyEntryModelMap, boolean isAdd) {
        StoreVerifyServiceDataUtil.storeVerifyData(verifyRelation, bills, verifyEntryModelMap.values(), isAdd);
    }
}
