/*
 * Declares a bill service that the demo reaches by name through the dispatcher. It covers
 * configuration checks, unaudit-and-delete, order status updates, pushes to payment applications,
 * sourcing write-back, clearing of auto bill numbers, and field mappings. Most operations take and
 * return loosely typed maps, so callers and implementations must agree on key names. All but five
 * of the methods declare Exception.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 单据通用服务接口
 */
public interface IBillGenericService {

    boolean isCQConfig() throws Exception;

    boolean isEASConfig() throws Exception;

    String getConnectErp() throws Exception;

    Map<String, Object> unAuditAndDeletePurModuleList(Map<String, Object> param) throws Exception;

    Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) throws Exception;

    Map<String, Object> upPurOrderCfmstatus(Map<String, Object> map) throws Exception;

    Map<String, Object> purOrderBillActiveToPurOrderOp(Map<String, Object> map) throws Exception;

    Map<String, Object> pushBillToPurPayApply(Map<String, Object> map) throws Exception;

    void handleTargetdata(List<DynamicObject> targetData);

    Map<Long, Boolean> getOrderSource(List<Long> malOrderIds) throws Exception;

    Map<String, Object> updateSouStatus(Map<String, Object> map) throws Exception;

    Boolean isFromEc(long malOrderId);

    Boolean updateReturnReqCfmStatus(Map<String, Object> map) throws Exception;

    void updatePurInvoiceEntry(Map<String, Object> map) throws Exception;

    List<Long> getLongList(Object poEntryIdList);

    /**
     * The demo calls this with a map keyed by order pobillid, each value holding header values
     * plus poentryid keys for the rows it names.
     */
    Map<String, Object> updatePurCloseStatus(Map<String, Object> paramMap) throws Exception;

    Map<String, Object> updatePurWriteOffStatus(Map<String, Object> paramMap) throws Exception;

    void clearSaloutEntryAutoRecBillno(Set<String> paramSet) throws Exception;

    void clearSaloutEntryAutoAcceptBillNo(Set<String> paramSet) throws Exception;

    Map<String, String> getStockExtPro() throws Exception;

    Map<String, String> getOrderBillExtPro() throws Exception;

    Map<String, Object> updatePurModulereceiptDownStreamData(Map<Long, Map<String, Object>> paramMap);

    Map<String, Object> updatePurModuleConsumeDownStreamData(Map<Long, Map<String, Object>> paramMap);
}
