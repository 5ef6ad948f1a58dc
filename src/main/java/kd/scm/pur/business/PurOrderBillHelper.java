/*
 * Supplies the entry mapping used when creating orders: the source row's id fills poentryid, while
 * pobillid and jointdatachannelid keep their names.
 */
package kd.scm.pur.business;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 协同订单
 */
public final class PurOrderBillHelper {

    private PurOrderBillHelper() {
    }

    /**
     * 生成订单时的分录属性：源属性到目标属性
     */
    public static Map<String, String> assembleCreateOrderExtEntryPro() {
        Map<String, String> extPro = new LinkedHashMap<>(4);
        extPro.put("id", "poentryid");
        extPro.put("pobillid", "pobillid");
        extPro.put("jointdatachannelid", "jointdatachannelid");
        return extPro;
    }
}
