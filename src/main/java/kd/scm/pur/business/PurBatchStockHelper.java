/*
 * Supplies the field mapping for batch entries: each key is a source property and each value is
 * the target property it fills.
 */
package kd.scm.pur.business;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 批次独立分录
 */
public final class PurBatchStockHelper {

    private PurBatchStockHelper() {
    }

    /**
     * 批次分录属性：源属性到目标属性
     */
    public static Map<String, String> assembleBatchExtEntryPro() {
        // A LinkedHashMap keeps insertion order, so callers iterating it see lot, qty and baseqty
        // in that order.
        Map<String, String> extPro = new LinkedHashMap<>(4);
        extPro.put("lot", "lot");
        extPro.put("batchqty", "qty");
        extPro.put("batchbaseqty", "baseqty");
        return extPro;
    }
}
