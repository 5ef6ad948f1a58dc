/*
 * Implements the purchase collaboration bill services behind IBillGenericService. Each service
 * takes a loosely typed map, list or set and returns either a plain value or a map carrying a
 * "success" flag and a "message". The usual path is: check the parameters, load the target bills
 * with BusinessDataServiceHelper or QueryServiceHelper, change header or entry fields in memory,
 * then save through SRMStoreDataTraceHelper.saveStoreData or run platform operations such as
 * unaudit, delete, save, submit, audit or active. Write-off syncing runs updateWriteOffBillByImId
 * over the source entities first and then over pur_check and pur_invoice, and it guards the
 * quantity write-back with a per-bill-number marker held in appCache. updateSouStatus routes to
 * the inquiry and bid-confirmation updaters, and updatePurInvoiceEntry resolves downstream entries
 * through BOTP link rows before it resets invoice entries.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.helper.multisystemjoint.business.MultiDataChannelHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.pur.business.PurBatchStockHelper;
import kd.scm.pur.business.PurModuleListHelper;
import kd.scm.pur.business.PurOrderBillHelper;
import kd.scm.pur.business.PurReceiptDeleteHelper;
import kd.scm.pur.business.PurSalStockPushHelper;
import kd.scm.pur.common.util.PurOrderBillActiveToPurOrderOpUtil;
import kd.scm.pur.opplugin.util.PurReceiptReturnUtil;
import kd.scm.pur.opplugin.util.PurReturnUtil;

/**
 * @Description 单据通用服务
 */
public class BillGenericService implements IBillGenericService {

    /**
     * 日志
     */
    private static Log log = LogFactory.getLog(BillGenericService.class);

    /**
     * Application cache region looked up by name. updateWriteOffBillByImId stores a marker here
     * for each bill number, "writeoff" or "backwriteoff", and reads it back on later calls to
     * decide whether the quantity write-back runs again. Because the marker lives in a named cache
     * and not in the bill, it outlasts a single call.
     */
    private IAppCache appCache = AppCache.get("scm-pur-billgenericservice");

    /**
     * Source entity key under which updatePurInvoiceEntry and updatePurInvoice expect the inbound
     * bill data.
     */
    private static final String IM_PURINBILL = "im_purinbill";
    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    /**
     * Entry key passed to BFTrackerServiceHelper.loadTargetRowIds in getPurEntryIdSet for every
     * source entity type, not only for the inbound bill.
     */
    private static final String IM_PURINBILL_ENTRY = "billentry";
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";


    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#isCQConfig()
     */
    @Override
    public boolean isCQConfig() throws Exception {
        // Returns true only when a data channel id comes back that is neither null nor empty. The
        // id's value is not used beyond that test.
        String cosmicJointDataChannelId = MultiDataChannelHelper.getCosmicJointDataChannelId();
        if (cosmicJointDataChannelId == null || cosmicJointDataChannelId.isEmpty()) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#isEASConfig()
     */
    @Override
    public boolean isEASConfig() throws Exception {
        return ApiConfigUtil.hasEASConfig();
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#getConnectErp()
     */
    @Override
    public String getConnectErp() throws Exception {
        // Reads the connecterp parameter stored under the given app id. A blank value becomes an
        // empty string, so callers never receive null from this method.
        Object obj =ParamUtil.getParamObj("eae607fb000143ac", "connecterp");
        if (StringUtils.isNotBlank(obj)) {
            return String.valueOf(obj);
        }
        return "";
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#unAuditAndDeletePurModuleList(java.util.Map)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> unAuditAndDeletePurModuleList(Map<String, Object> param) throws Exception {
        // Expects "ids" as a non-empty list and "entityName" as a string. A missing or wrong-typed
        // value surfaces as a ClassCastException or as the parameter-error message below.
        log.info("@@@调用组件清单删除接口请求参数：{}", SerializationUtils.toJsonString(param));
        List<String> mftorderentryid = (List<String>) param.get("ids");
        String entityName = (String) param.get("entityName");
        Map<String, Object> result = new HashMap<>(8);
        String message = null;
        boolean success = true;
        if (Objects.isNull(entityName) || Objects.isNull(mftorderentryid) || mftorderentryid.size() == 0) {
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");

        }
        // Only pur_modulelist is delegated, and its helper builds and returns its own result map.
        // Any other entity name with valid ids falls through and returns success true with a null
        // message without touching any data.
        if (success && "pur_modulelist".equals(entityName)) {
            return PurModuleListHelper.unAuditAndDeletePurModuleList(mftorderentryid);
        }
        log.info("@@@调用" + entityName + "反审核删除接口结果-->" + message);
        result.put("success", success);
        result.put("message", message);
        return result;

    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#unAuditAndDeleteBill(java.util.Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) throws Exception {
        // Unaudits and then deletes the given bills of one entity. Every failure is folded into
        // the returned map rather than thrown.
        log.info("反审核删除单据接口调用参数:" + param);
        List<Object> ids = (List<Object>)param.get("ids");
        String entityName = (String)param.get("entityName");

        Map<String, Object> result = new HashMap<>(8);
        String message = null;
        boolean success = true;
        OperationResult deleteResult;
        OperationResult unAuditResult;
        // An empty ids list is rejected in the same way as a missing one, so neither operation
        // runs.
        if (Objects.isNull(entityName) || Objects.isNull(ids) || ids.size() == 0) {
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        } else {
            // The same option object goes to both unaudit and delete. isStrict false and
            // ishasright true are passed to the platform as operation variables.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            deleteResult = null;
            unAuditResult = null;
            // pur_pay and pur_payapply run each operation inside its own TX.requiresNew block.
            // Every other entity runs both operations in whatever transaction the caller already
            // holds.
            if(!"pur_pay".equals(entityName) && !"pur_payapply".equals(entityName)) {
                try {
                    // unAuditResult stays null when unaudit throws, and that is what skips the
                    // delete step. An unaudit result that comes back without success still goes on
                    // to the delete.
                    unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityName, ids.toArray(), option);
                } catch (Exception e) {
                    log.error("@@@BillGenericService.unAuditAndDeleteBil反审核失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
                    message = ResManager.loadKDString("反审核报错，请查询日志","BillGenericService_1", "scm-pur-mservice");
                    success = false;
                }
                if(null != unAuditResult) {
                    try {
                        deleteResult = OperationServiceHelper.executeOperate("delete", entityName, ids.toArray(), option);
                        // When delete reports failure without throwing, the collected error and
                        // validation details are formatted into the message.
                        if (!deleteResult.isSuccess()) {
                            success = false;
                            message = ResManager.loadKDString("反审核删除单据接口在删除时失败：%1$s", "BillGenericService_3",
                                    "scm-pur-mservice", new Object[]{ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo())});
                        }
                    } catch (Exception e) {
                        log.error("@@@BillGenericService.unAuditAndDeleteBill删除失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
                        message = ResManager.loadKDString("删除报错，请查询日志","BillGenericService_2", "scm-pur-mservice");
                        success = false;
                    }
                }
                // For pur_modulelist only, the primary keys that delete actually removed are
                // returned under "ids". The caller can compare them with the requested ids to spot
                // a partial delete.
                if("pur_modulelist".equals(entityName) && null != deleteResult) {
                    result.put("ids",deleteResult.getSuccessPkIds());
                }
            } else {
                // Unaudit and delete each get a separate new transaction, so the delete starts
                // only after the unaudit's transaction block has closed.
                try (TXHandle h = TX.requiresNew()) {
                    unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityName, ids.toArray(), option);
                } catch (Exception e) {
                    log.error("@@@BillGenericService.unAuditAndDeleteBil反审核失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
                    message = ResManager.loadKDString("反审核报错，请查询日志","BillGenericService_1", "scm-pur-mservice");
                    success = false;
                }

                if(null != unAuditResult) {
                    try (TXHandle h = TX.requiresNew()) {
                        deleteResult = OperationServiceHelper.executeOperate("delete", entityName, ids.toArray(), option);
                        if (!deleteResult.isSuccess()) {
                            success = false;
                            message = ResManager.loadKDString("反审核删除单据接口在删除时失败：%1$s", "BillGenericService_3",
                                    "scm-pur-mservice", new Object[]{ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo())});
                        }
                    } catch (Exception e) {
                        log.error("@@@BillGenericService.unAuditAndDeleteBill删除失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
                        message = ResManager.loadKDString("删除报错，请查询日志","BillGenericService_2", "scm-pur-mservice");
                        success = false;
                    }
                }
            }
        }
        // Both branches end here with the last message set, which is null when every step
        // succeeded.
        log.info("@@@调用" + entityName + "反审核删除接口结果-->" + message);
        result.put("success", success);
        result.put("message", message);
        return result;
    }


    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#upPurOrderCfmstatus(java.util.Map)
     */
    @Override
    public Map<String, Object> upPurOrderCfmstatus(Map<String, Object> map) throws Exception {

        // Sets the confirmation status of collaboration purchase orders. The map must carry "ids",
        // a list of order ids, and "status", the string to store.
        log.info("新采购协同-采购订单的确认状态接口调用参数："+map);
        Map<String, Object> resultMap = new HashMap<>();
        String message = null;
        boolean success = true;
        // A null map, an empty map, or a map missing either key is rejected before anything is
        // loaded.
        if (Objects.isNull(map)|| map.isEmpty() ||!map.containsKey("ids") || !map.containsKey("status")) {
            log.info("参数不合法");
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        }else{
            log.info("更新采购协同-采购订单的确认状态接口参数  --> "+ map);
            // When no CQ scm configuration exists, nothing is updated and the method still answers
            // success true with a null message.
            if (ApiConfigUtil.hasCQScmConfig()) {
                @SuppressWarnings("unchecked")
                List<Long> orderPks = (List<Long>)map.get("ids");
                // Asks the helper which orders among these ids are available, passing "cfmstatus"
                // as its field argument. A null answer is reported as no usable data.
                DynamicObject[] availableOrderS = PurOrderBillActiveToPurOrderOpUtil.getAvailableOrderS(
                        orderPks, "cfmstatus");
                if (availableOrderS != null) {
                    String status = (String) map.get("status");
                    for (DynamicObject bill : availableOrderS) {
                        // The same status string is written onto every returned order, and the
                        // orders are then saved in one batch.
                        bill.set("cfmstatus", status);
                    }
                    Object[] save = SRMStoreDataTraceHelper.saveStoreData(availableOrderS);
                    log.info("更新采购协同-采购订单的确认状态成功。数据如下" + Arrays.toString(save));
                    success = true;
                    message = ResManager.loadKDString("更新采购协同采购订单的确认状态成功", "BillGenericService_21", "scm-pur-mservice");

                }else {
                    log.info("无可用数据处理，更新状态失败");
                    success = false;
                    message = ResManager.loadKDString("无可用数据处理，更新状态失败", "BillGenericService_5", "scm-pur-mservice");

                }
            }
        }
        resultMap.put("success",success);
        resultMap.put("message",message);
        return resultMap;
    }


    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#purOrderBillActiveToPurOrderOp(java.util.Map)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Map<String, Object> purOrderBillActiveToPurOrderOp (Map<String, Object> map) throws Exception{
        // Applies a change bill's values to the matching collaboration order and then activates
        // the change bill.
        log.info("协同订单变更单生效后更新协同订单的值接口调用参数："+map);
        Map<String, Object> resultMap = new HashMap<>();
        String message = null;
        boolean success = false;

        // Without CQ scm configuration the call is rejected with the generic parameter message,
        // even when the map is well formed.
        if (!ApiConfigUtil.hasCQScmConfig()) {
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        }	else if(null != map){

            // The raw map is reinterpreted as order id to bill object. Keys must be Long and
            // values DynamicObject, or the casts fail when the entry is first used.
            Set<Entry<Long, DynamicObject>> entries = (Set) map.entrySet();
            Iterator<Entry<Long, DynamicObject>> iterator = entries.iterator();
            DynamicObject changebill = null;
            while (iterator.hasNext()) {
                Entry<Long, DynamicObject> entry = iterator.next();
                Long id = entry.getKey();
                DynamicObject bill = entry.getValue();
                // Finds a pur_ordchange record whose sourcebillid is the passed bill's primary
                // key. The lookup happens before the bill is reloaded and uses only the pk.
                changebill = QueryServiceHelper.queryOne("pur_ordchange", "id,sourcebillid", new QFilter[] {new QFilter("sourcebillid","in",bill.getPkValue().toString())});
                // Replaces the passed object with a fresh load of the same pk and entity type, so
                // the update below works from stored values rather than from what the caller sent.
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
                List<Long> pkS = new ArrayList<>(1);
                pkS.add(id);
                // The map key identifies the order. Only the first returned order receives the
                // bill's values and has updateOrderLogstatus applied.
                DynamicObject[] srcBill = PurOrderBillActiveToPurOrderOpUtil.getAvailableOrderS(pkS, null);
                if (srcBill != null) {
                    PurOrderBillActiveToPurOrderOpUtil.updatepurorder(bill, srcBill[0]);
                    PurOrderBillActiveToPurOrderOpUtil.updateOrderLogstatus(srcBill[0]);
                }
                // The active operation runs whenever a change bill was found, whether or not an
                // order was found above.
                if (changebill != null) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("isStrict", String.valueOf(false));
                    OperationServiceHelper.executeOperate("active", "pur_ordchange", new Object[] {changebill.get("id")}, option);
                }
            }
            // Success is reported once the loop finishes, whatever the individual steps returned.
            // An exception from any step propagates out of the method instead.
            success = true;
            message = ResManager.loadKDString("更新完成", "BillGenericService_6", "scm-pur-mservice");

        }else{
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        }
        resultMap.put("success",success);
        resultMap.put("message",message);
        return resultMap;



    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#pushBillToPurPayApply(java.util.Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> pushBillToPurPayApply(Map<String, Object> map) throws Exception {
        // Pushes selected ap_payapply entries into pur_payapply bills, then saves, submits and
        // audits the results.
        log.info("付款申请单下推付款申请查询接口调用参数："+map);
        Map<String, Object> resultMap = new HashMap<>();
        PushArgs pushArgs = new PushArgs();
        // "id" is the source header pk and "entryids" lists its entry pks. entryids must not be
        // null, because its size is used to size the row list.
        Object id = map.get("id");
         List<Object> entryids = (List<Object>)map.get("entryids");
        String srcEntityKey = "ap_payapply";
        String targetEntityKey = "pur_payapply";

        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(targetEntityKey);
        // The conversion rule is fixed by id, and the conversion report is turned off.
        pushArgs.setRuleId("850607165197528064");
        pushArgs.setBuildConvReport(false);

        List<ListSelectedRow> selectedRowList = new ArrayList<>(entryids.size());
        // Builds one selected row per entry, each sharing the header id and the entry key "entry",
        // so only those entries are converted.
        for(Object entryid:entryids){
            ListSelectedRow row = new ListSelectedRow(id);
            row.setEntryEntityKey("entry");
            row.setEntryPrimaryKeyValue(entryid);
            selectedRowList.add(row);
        }
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult result = null;

        try {
            result = ConvertServiceHelper.push(pushArgs);
            if (result.isSuccess()) {
                // 加载下推生成的目标单据
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityKey);
                // The target bills are built in memory, with referenced data filled in through
                // BusinessDataServiceHelper.loadRefence, before anything is saved.
                List<DynamicObject> targetData = result.loadTargetDataObjects(new IRefrencedataProvider() {
                    public void fillReferenceData(Object[] objects, IDataEntityType iDataEntityType) {
                        BusinessDataServiceHelper.loadRefence(objects, iDataEntityType);
                    }
                }, mainType);

                // Renumbers the target bills when the push produced more than one, so each gets a
                // distinct billno before save.
                handleTargetdata(targetData);

                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));

                // The steps chain through primary keys: submit takes the pks that save returned,
                // and audit takes the pks that submit returned. A failing step returns at once
                // with success false, and the earlier steps' effects stay in place.
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntityKey,
                        targetData.toArray(new DynamicObject[0]), option);
                if (!saveResult.isSuccess()) {
                    log.info("@@目标单据保存报错："+saveResult.getMessage());
                    // A save failure returns a fixed message, while submit and audit failures pass
                    // the operation's own message through.
                    resultMap.put("message", ResManager.loadKDString("目标单据保存报错", "BillGenericService_7", "scm-pur-mservice"));
                    resultMap.put("success", Boolean.FALSE);
                    return resultMap;
                }
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityKey,
                        saveResult.getSuccessPkIds().toArray(new Object[0]), option);
                if (!submitResult.isSuccess()) {
                    log.info("@@目标单据提交报错："+submitResult.getMessage());
                    resultMap.put("message", submitResult.getMessage());
                    resultMap.put("success", Boolean.FALSE);
                    return resultMap;
                }

                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityKey,
                        submitResult.getSuccessPkIds().toArray(new Object[0]), option);
                if (!auditResult.isSuccess()) {
                    log.info("@@目标单据审核报错："+auditResult.getMessage());
                    resultMap.put("message", auditResult.getMessage());
                    resultMap.put("success", Boolean.FALSE);
                    return resultMap;
                }
                log.info("付款申请查询下推成功");
                resultMap.put("message", ResManager.loadKDString("付款申请查询下推成功", "BillGenericService_8", "scm-pur-mservice"));
                resultMap.put("success", Boolean.TRUE);

            } else {
                log.info("@@@下推发生了异常，异常原因：" + result.getMessage());
                resultMap.put("message", result.getMessage());
                resultMap.put("success", Boolean.FALSE);
            }
            return resultMap;
        } catch (Exception e) {

            String message = "";
            if (result != null) {
                message = result.getMessage();// 下推出错时,收集所有异常信息
            }
            log.error("付款申请单下推付款申请查询失败原因：" + ExceptionUtil.getStackTrace(e));
            // Any exception thrown during the push or the operations is logged with its stack
            // trace and rethrown as a KDException with the push-error code and the original
            // message.
            throw new KDException(
                    new ErrorCode("push error", ResManager.loadKDString("下推发生了错误", "BillGenericService_9", "scm-pur-mservice")),
                    e.getMessage());
        }
        
    }


    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#handleTargetdata(java.util.List)
     */
    @Override
    public void handleTargetdata(List<DynamicObject> targetData) {

        // Runs only for two or more bills, so a single bill keeps its number. The base number is
        // the first bill's billno, or one read from the pur_payapply code rule against the root
        // org when that is empty. Each bill then gets the base plus an underscore and a running
        // suffix; for example, base PA001 over three bills gives PA001_1, PA001_2 and PA001_3.
        if (targetData.size() >1) {
            DynamicObject bill = targetData.get(0);
            String billno = bill.getString("billno");
            if (billno.isEmpty()) {
                billno = CodeRuleServiceHelper.readNumber("pur_payapply", bill, String.valueOf(OrgUnitServiceHelper.getRootOrgId()));
            }
            if(!billno.isEmpty()){
                int suffixno = 1;
                for(DynamicObject dynamicObject:targetData){
                    dynamicObject.set("billno",billno + "_" + suffixno);
                    suffixno++;
                }
            }
        }

    }

    /**
     * 是否来自电商的订单
     * @param malOrderId
     * @return Boolean
     */
  public Boolean isEcPlatform(long malOrderId) throws Exception {
        // Delegates to isFromEc, so the same platform test applies.
        return isFromEc(malOrderId);
  }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#getOrderSource(java.util.List)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, Boolean> getOrderSource(List<Long> malOrderIds) throws Exception {
        // Ids with no mal_order row get no entry in the map, and a null or empty input gives an
        // empty map.
        Map<Long, Boolean> result = new HashMap<Long, Boolean>(8);
        if (null != malOrderIds && malOrderIds.size() > 0) {
            log.info("判断是否来自电商平台的订单接口调用参数："+malOrderIds);
            DynamicObjectCollection col = QueryServiceHelper.query("mal_order", "id,platform",
                    new QFilter[] {new QFilter("id", "in", malOrderIds)});
            // A value is true only when the platform equals the PRODUCTSOURCE_JD value. This is
            // narrower than isFromEc, which accepts any platform other than ECPLATFORM_SELF.
            col.forEach(dyo -> result.put(dyo.getLong("id"), ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(dyo.getString("platform"))));
            return result;
        }
        return result;

    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#updateSouStatus(java.util.Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> updateSouStatus(Map<String, Object> map) throws Exception {
        Map<String, Object> resultMap = new HashMap<>();

        // The map must not be null, because isEmpty is called on it first. It needs an "entitykey"
        // and a "data" map.
        if (map.isEmpty() || !map.containsKey("entitykey") || !map.containsKey("data")) {
            resultMap.put("message", ResManager.loadKDString("参数不合法，禁止使用服务。", "BillGenericService_12", "scm-pur-mservice"));
            resultMap.put("success", Boolean.FALSE);
        } else {
            log.info("更新询价与竞价，报价与竞价状态接口调用参数："+map);
            String entitykey = String.valueOf(map.get("entitykey"));
            // "data" maps entry ids to a quantity delta. Each updater parses the delta with new
            // BigDecimal(toString()), so a non-numeric value ends in the updater's catch block.
            Map<Long, Object> dataMap = (Map<Long, Object>) map.get("data");
            if (dataMap.isEmpty()) {
                resultMap.put("message", ResManager.loadKDString("无合法数据。", "BillGenericService_11", "scm-pur-mservice"));
                resultMap.put("success", Boolean.FALSE);
            } else {
                // The entity key chooses the updater, and each updater writes success and message
                // into resultMap itself. Their boolean return values are not read here.
                switch (entitykey) {
                case "sou_compare":
                    updateInquiryStatus(dataMap, resultMap);
                    break;
                case "sou_bidbillcfm":
                    updateBidBillBidStatus(dataMap, resultMap);
                    break;
                default:
                    resultMap.put("message", ResManager.loadKDString("%1$s %2$s 不在处理范围内。", "BillGenericService_10", "scm-pur-mservice",
                            new Object[] {"entitykey：", entitykey}));
                    resultMap.put("success", Boolean.FALSE);
                    break;
                }
            }
        }
        return resultMap;
    }

    /**
     * Adds quantity deltas to sou_bidbillcfm entries and recomputes each affected header's
     * bidstatus.
     */
    private boolean updateBidBillBidStatus(Map<Long, Object> dataMap, Map<String, Object> map) {
        log.info("更新定标单(发布单)状态接口参数:" + map);
        try {
            Set<Long> availablePks = new HashSet<>();
            // First pass: maps the given entry ids to their header ids through a dataset query.
            // The dataset closes when the try block ends.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_bidbillcfm",
                    "id,entryentity.id entryid", new QFilter[] {new QFilter("entryentity.id", "in", dataMap.keySet())}, "id");) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    Long entryId = row.getLong("entryid");
                    if (dataMap.containsKey(entryId)) {
                        availablePks.add(id);
                    }
                }
            }
            // When no header matches, neither success nor message is set, so updateSouStatus
            // returns a map without them.
            if (!availablePks.isEmpty()) {
                // Only the headers found above are loaded, and only with bidstatus and entry
                // sumorderqty, so the save touches just those fields.
                DynamicObject[] bidBillCfmDyns = BusinessDataServiceHelper.load("sou_bidbillcfm",
                        "bidstatus,entryentity.sumorderqty", new QFilter[] {new QFilter("id", "in", availablePks)});
                for (DynamicObject bidBillCfmDyn : bidBillCfmDyns) {
                    StringBuilder status = new StringBuilder();
                    DynamicObjectCollection entryentity = bidBillCfmDyn.getDynamicObjectCollection("entryentity");
                    for (DynamicObject row : entryentity) {
                        Long entryPk = row.getLong("id");
                        Object dataObj = dataMap.get(entryPk);
                        if (!Objects.isNull(dataObj)) {
                            // Each matched entry's sumorderqty grows by its delta, which may be
                            // negative. The status gains F once if any updated entry ends above
                            // zero and E once if any ends at or below zero, in the order first
                            // seen. For example, +5 on an entry at 0 followed by -2 on an entry at
                            // 2 gives F then E, so bidstatus becomes "FE".
                            row.set("sumorderqty", row.getBigDecimal("sumorderqty").add(new BigDecimal(dataObj.toString())));
                            if (row.getBigDecimal("sumorderqty").compareTo(BigDecimal.ZERO) > 0) {
                                if (!status.toString().contains("F")) {
                                    status.append('F');
                                }
                            } else {
                                if (!status.toString().contains("E")) {
                                    status.append('E');
                                }
                            }
                        }
                    }
                    // Entries without a delta do not affect the status, which is rebuilt from
                    // scratch for each header.
                    bidBillCfmDyn.set("bidstatus", status.toString());
                }
                SRMStoreDataTraceHelper.saveStoreData(bidBillCfmDyns);
                map.put("success", Boolean.TRUE);
                map.put("message", ResManager.loadKDString("更新定标单(发布单)状态成功", "BillGenericService_13", "scm-pur-mservice"));
            }
            return true;
        } catch (Exception e) {
            map.put("success", Boolean.FALSE);
            map.put("message", e.getMessage());
            log.error(ExceptionUtil.getStackTrace(e));
            return false;
        }
    }

    /**
     * Adds quantity deltas to sou_compare material entries, then copies a derived status onto the
     * linked sou_inquiry bills, matched by inquiry number.
     */
    private boolean updateInquiryStatus(Map<Long, Object> dataMap, Map<String, Object> map) {
        log.info("更新关联询价单项目状态接口参数:" + map);
        try {
            Set<String> availableInquiry = new HashSet<>();
            Set<Long> availableEntryPks = new HashSet<>();
            // Collects the inquiry numbers and matched entry ids of every compare bill that holds
            // one of the given entries.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_compare",
                    "inquiryno,materialentry.id entryid", new QFilter[] {new QFilter("materialentry.id", "in", dataMap.keySet())}, "id");) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String inquiryno = row.getString("inquiryno");
                    Long entryId = row.getLong("entryid");
                    if (dataMap.containsKey(entryId)) {
                        availableInquiry.add(inquiryno);
                        availableEntryPks.add(entryId);
                    }
                }
            }
            if (!availableInquiry.isEmpty() && !availableEntryPks.isEmpty()) {
                DynamicObject[] compareBills = BusinessDataServiceHelper.load("sou_compare",
                        "inquiryno,materialentry.sumorderqty", new QFilter[] {new QFilter("materialentry.id", "in", availableEntryPks)});
                // The capacity is sized as count divided by the default 0.75 load factor, so the
                // map does not need to resize.
                Map<String, String> billNoMapOfStatus = new HashMap<>((int) (compareBills.length / 0.75));
                for (DynamicObject compareBill : compareBills) {
                    String billno = compareBill.getString("inquiryno");
                    StringBuilder status = new StringBuilder();
                    DynamicObjectCollection entryentity = compareBill.getDynamicObjectCollection("materialentry");
                    // The bill's total sumorderqty is summed over all of its entries before any
                    // delta is applied.
                    BigDecimal sumTotalOrderQty = BigDecimal.ZERO;
                    for (DynamicObject row : entryentity) {
                        sumTotalOrderQty = sumTotalOrderQty.add(row.getBigDecimal("sumorderqty"));
                    }
                    for (DynamicObject row : entryentity) {
                        Long entryPk = row.getLong("id");
                        Object dataObj = dataMap.get(entryPk);
                        if (!Objects.isNull(dataObj)) {
                            BigDecimal sumOrderQty = new BigDecimal(dataObj.toString());
                            row.set("sumorderqty", row.getBigDecimal("sumorderqty").add(sumOrderQty));
                            // The test uses the bill's running total rather than the entry's own
                            // quantity, and the total only absorbs deltas that keep it above zero.
                            // The status holds a single letter, and the last updated entry decides
                            // it. Example: total 10 with deltas -10 then +3 gives C (10-10 is not
                            // above zero, so the total stays 10), then D (10+3 = 13), so the
                            // status is "D".
                            if (sumTotalOrderQty.add(sumOrderQty).compareTo(BigDecimal.ZERO) > 0) {
                                sumTotalOrderQty = sumTotalOrderQty.add(sumOrderQty);
                                if (!status.toString().contains("D")) {
                                    status.setLength(0);
                                    status.append('D');
                                }
                            } else {
                                if (!status.toString().contains("C")) {
                                    status.setLength(0);
                                    status.append('C');
                                }
                            }
                        }
                    }
                    // The key is the compare bill's inquiry number, so when two compare bills
                    // share a number the later one's status replaces the earlier one's.
                    billNoMapOfStatus.put(billno, status.toString());
                }
                // The compare bills are saved before the inquiry bills are loaded. The two saves
                // are separate calls with no transaction here.
                SRMStoreDataTraceHelper.saveStoreData(compareBills);
                DynamicObject[] inquiryBills = BusinessDataServiceHelper.load("sou_inquiry", "billno,bizstatus",
                        new QFilter[] {new QFilter("billno", "in", availableInquiry)});
                for (DynamicObject bill : inquiryBills) {
                    String billno = bill.getString("billno");
                    String billnoStr = billNoMapOfStatus.get(billno);
                    // An inquiry bill is only updated when a status was derived for its number.
                    if (!Objects.isNull(billnoStr)) {
                        bill.set("bizstatus", billnoStr);
                    }
                }
                SRMStoreDataTraceHelper.saveStoreData(inquiryBills);
                map.put("success", Boolean.TRUE);
                map.put("message", ResManager.loadKDString("更新定标单(发布单)状态成功", "BillGenericService_13", "scm-pur-mservice"));
            }
            return true;
        } catch (Exception e) {
            map.put("success", Boolean.FALSE);
            map.put("message", e.getMessage());
            log.error(ExceptionUtil.getStackTrace(e));
            return false;
        }
    }



    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#isFromEc(long)
     */
    @Override
    public Boolean isFromEc(long malOrderId) {
        // Returns false when no mal_order row has that id. Otherwise it returns true for any
        // platform value other than ECPLATFORM_SELF.
        log.info("判断是否来自电商平台的订单接口调用参数："+malOrderId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_order", "platform",
                new QFilter[] {new QFilter("id", "=", malOrderId)});

        if (Objects.isNull(dynamicObject)) {
            return false;
        } else {
            return !StringUtils.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal(),dynamicObject.getString("platform"));
        }
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#updateReturnReqCfmStatus(java.util.Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Boolean updateReturnReqCfmStatus(Map<String, Object> map) throws Exception {
        log.info("更新售后申请单确认状态参数"+ map);
        // An empty map or missing ids gives FALSE. Ids that match no mal_returnreq bill give TRUE,
        // so TRUE alone does not prove that anything changed.
        if (null == map || map.size() < 1) {
            log.info("接口参数为空");
            return Boolean.FALSE;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            log.info("售后申请单ids为空");
            return Boolean.FALSE;
        }
        QFilter[] q = {new QFilter("id","in",IDs)};
        DynamicObject[] loads = BusinessDataServiceHelper.load("mal_returnreq", "id,cfmstatus", q);
        if (loads == null || loads.length < 1) {
            log.info("售后申请单中查询不到单据  --> "+ IDs);
            return Boolean.TRUE;
        }
        // The status is read without a check and written as is to every loaded bill, so a missing
        // key stores null.
        String status = (String) map.get("status");
        List<DynamicObject> retrunReqDyns = new ArrayList<>(loads.length);
        for (DynamicObject retrunReqDyn : loads) {
            retrunReqDyn.set("cfmstatus", status);
            retrunReqDyns.add(retrunReqDyn);
        }
        Object[] save = SRMStoreDataTraceHelper.saveStoreData(retrunReqDyns.toArray(new DynamicObject[0]));
        log.info("更新采购退货申请的确认状态结果 --> "+Arrays.toString(save));
        return Boolean.TRUE;
    }

    /**
     * 更新分录可入账
     */
    @SuppressWarnings("unchecked")
    @Override
    public void updatePurInvoiceEntry(Map<String, Object> map) throws Exception {
        log.info("BillGenericService#updatePurInvoiceEntry#begin");
        // A null or empty map throws a KDException whose error code has empty code and message.
        if(Objects.isNull(map) || map.isEmpty()){
            log.warn("接口调用异常，参数不合法，不是一个有效的(Map<String, Object>");
            throw new KDException(new ErrorCode("",""));
        }
        // Each key holds a map from source header id to that header's entry ids. All four source
        // entity types go through getPurEntryIdSet, and a missing or empty one is skipped.
        Map<Long, List<Long>> imInstockList = (Map<Long, List<Long>>)map.get(IM_PURINBILL);
        Map<Long, List<Long>> imPurreceiveList = (Map<Long, List<Long>>)map.get(IM_PURRECEIVEBILL);
        Map<Long, List<Long>> pmPurAcceptBillList = (Map<Long, List<Long>>)map.get(PM_PURACCEPTBILL);
        Map<Long, List<Long>> imMdcOmcmplinbillBillList = (Map<Long, List<Long>>)map.get("im_mdc_omcmplinbill");

        Set<Long> purinvoiceSrcEntryIdSet = new HashSet<>();

        if (Objects.nonNull(imInstockList) && !imInstockList.isEmpty()) {
            // getPurEntryIdSet adds downstream entry ids into the set it receives, so results from
            // every source type collect in one set.
            purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, IM_PURINBILL, imInstockList));
        }
        if (Objects.nonNull(imPurreceiveList) && !imPurreceiveList.isEmpty()) {
            purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, IM_PURRECEIVEBILL, imPurreceiveList));
        }
        if (Objects.nonNull(pmPurAcceptBillList) && !pmPurAcceptBillList.isEmpty()) {
            purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, PM_PURACCEPTBILL, pmPurAcceptBillList));
        }
        if (Objects.nonNull(imMdcOmcmplinbillBillList) && !imMdcOmcmplinbillBillList.isEmpty()) {
            purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, "im_mdc_omcmplinbill", imMdcOmcmplinbillBillList));
        }
        log.info("BillGenericService#updatePurInvoiceEntry#purinvoiceSrcEntryIdSet:"+purinvoiceSrcEntryIdSet);
        if(!purinvoiceSrcEntryIdSet.isEmpty()){
            // Invoice source entry ids are stored as strings, so the ids are converted before they
            // are used to filter and match.
            Set<String> purinvoiceEntryidSet = new HashSet<>((int)(purinvoiceSrcEntryIdSet.size() / 0.75));
            for(Long entryId: purinvoiceSrcEntryIdSet){
                purinvoiceEntryidSet.add(entryId.toString());
            }
            // The invoice update runs in its own new transaction. Any exception is only logged as
            // a warning, so the caller sees no failure.
            try(TXHandle h = TX.requiresNew()){
                QFilter filter = new QFilter("entryentity1.srcentryid1","in",purinvoiceEntryidSet);
                DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice",
                        "id,entryentity1.srcentryid1,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno",
                        new QFilter[] {filter});
                for(DynamicObject bill:invoices){
                    DynamicObjectCollection entryDyoCol = bill.getDynamicObjectCollection("entryentity1");
                    for(DynamicObject entryRow:entryDyoCol){
                        String srcentryid1 = entryRow.getString("srcentryid1");
                        if(purinvoiceEntryidSet.contains(srcentryid1)){
                            // Matching invoice entries get isentrypay "2" and a blank pay bill
                            // number and pay type. Other entries of the same invoice are left
                            // unchanged.
                            entryRow.set("isentrypay", "2");
                            entryRow.set("entrypaybillno", "");
                            entryRow.set("entrypaytype", "");
                        }
                    }
                }
                SRMStoreDataTraceHelper.saveStoreData(invoices);
            }catch(Exception e){
                log.warn("@@@kd.scm.pur.service.BillGenericService#updatePurInvoiceEntry处理单据异常，异常原因"
                        +ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * 通过BOTP关联查找上游分录对应的下游单据分录ID
     */
    @SuppressWarnings("unchecked")
    private Set<Long> getPurEntryIdSet(Set<Long> purinvoiceSrcEntryIdSet, String entityname, Map<Long, List<Long>> listMap) {
        // Flattens every header's entry ids into one list. The list serves both as the BOTP query
        // input and as the filter on the returned rows.
        List<Long> listEntryIds = new ArrayList<>(1024);
        for (Entry<Long, List<Long>> entry : listMap.entrySet()) {
            listEntryIds.addAll(entry.getValue());
        }
        // Loads BOTP link rows going downstream from these source headers and entries, using the
        // billentry entry key for every entity type.
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(entityname, IM_PURINBILL_ENTRY,
                listMap.keySet().toArray(new Long[0]), listEntryIds.toArray(new Long[0]), OperateOption.create());
        for (BFRow bfRow : bfRowList) {
            Long entryId = bfRow.getSId().getEntryId();
            // A row is kept only when its source entry was one of those requested, and its target
            // entry id is recorded. The list contains check scans the whole list for each row.
            if (listEntryIds.contains(entryId)) {
                purinvoiceSrcEntryIdSet.add(bfRow.getId().getEntryId());
            }
        }
        return purinvoiceSrcEntryIdSet;
    }

    @Deprecated
    @SuppressWarnings({ "unchecked", "unused" })
    public void updatePurInvoice(Map<String, Object> map) throws Exception {
        // In this variant the keys hold plain lists of header ids rather than maps of entries.
        List<Long> imInstockList = (List<Long>)map.get(IM_PURINBILL);
        List<Long> imPurreceiveList = (List<Long>)map.get(IM_PURRECEIVEBILL);

        Set<Long> purinvoiceSrcIdSet = new HashSet<Long>();

        // Collects pur_instock and pur_return bill ids downstream of inbound bills, and
        // pur_receipt and pur_receipt_return ids downstream of receive bills.
        purinvoiceSrcIdSet = getPurBillidSet(purinvoiceSrcIdSet, IM_PURINBILL, imInstockList, "pur_instock", "pur_return");
        purinvoiceSrcIdSet = getPurBillidSet(purinvoiceSrcIdSet, IM_PURRECEIVEBILL, imPurreceiveList, "pur_receipt",
                "pur_receipt_return");

        Set<String> purinvoiceentryidSet = new HashSet<String>((int)(purinvoiceSrcIdSet.size() / 0.75));
        for (Object id : purinvoiceSrcIdSet) {
            purinvoiceentryidSet.add(id.toString());
        }
        try (TXHandle h = TX.requiresNew()){
            if (purinvoiceSrcIdSet.size() > 0) {
                // Invoice entries are matched by source bill id rather than entry id, so every
                // entry that came from a matched bill is reset.
                QFilter filter = new QFilter("entryentity1.srcbillid1","in",purinvoiceentryidSet);
                DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice",
                        "id,entryentity1.srcbillid1,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno",
                        new QFilter[] {filter});
                if (Objects.nonNull(invoices) && invoices.length > 0) {
                    for(DynamicObject dyo :invoices) {
                        DynamicObjectCollection entryDyoCol = dyo.getDynamicObjectCollection("entryentity1");
                        entryDyoCol.forEach(entryDyo -> {
                            if(purinvoiceentryidSet.contains(entryDyo.getString("srcbillid1"))) {
                                entryDyo.set("isentrypay", "2");
                                entryDyo.set("entrypaybillno", "");
                                entryDyo.set("entrypaytype", "");
                            }
                        });
                    }
                }
                SRMStoreDataTraceHelper.saveStoreData(invoices);
            }
        }catch(Exception e){
            // Failures are logged and not rethrown, and the transaction block closes without an
            // explicit rollback mark.
            log.error("@@@kd.scm.pur.service.BillGenericService处理单据异常，异常原因"+ExceptionUtil.getStackTrace(e));
        }
    }

    /**
     * 查找上游单据关联的下游单据及其退货单据ID
     */
    @Deprecated
    private Set<Long> getPurBillidSet(Set<Long> purinvoiceSrcIdSet, String entityname, List<Long> imList, String billName,
                                      String returnBillName) {
        // A null or empty list returns the given set unchanged. Otherwise findTargetBills groups
        // the target ids by entity name, and only the two named groups are added.
        if (Objects.isNull(imList) || imList.size() == 0) {
            return purinvoiceSrcIdSet;
        }
        if (Objects.nonNull(imList) && imList.size() > 0) {
            Map<String, HashSet<Long>> billmap = BFTrackerServiceHelper.findTargetBills(entityname,
                    imList.toArray(new Long[0]));
            HashSet<Long> set = billmap.get(billName);
            if (set != null) {
                purinvoiceSrcIdSet.addAll(set);
            }
            HashSet<Long> returnset = billmap.get(returnBillName);
            if (returnset != null) {
                purinvoiceSrcIdSet.addAll(returnset);
            }
        }
        return purinvoiceSrcIdSet;
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#getLongList(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Long> getLongList(Object poEntryIdList) {
        // A List is used as is, a Set is copied, and anything else, including null, counts as
        // empty.
        List<Object> srcList = null;
        if(poEntryIdList instanceof List){
            srcList = (List<Object>)poEntryIdList;
        }else if(poEntryIdList instanceof Set){
            srcList = new ArrayList<>((Set<Object>)poEntryIdList);
        }else{
            srcList = new ArrayList<>(1024);
        }
        List<Long> list = new ArrayList<Long>(srcList.size());
        for (Object poentryid : srcList) {
            // Each element goes through String.valueOf and then Long.parseLong, so Integer 7 and
            // the string "7" both become 7L. A non-numeric element throws NumberFormatException.
            list.add(Long.parseLong(String.valueOf(poentryid)));
        }
        return list;
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#updatePurCloseStatus(java.util.Map)
     */
    @SuppressWarnings({ "unchecked" })
    @Override
    public Map<String, Object> updatePurCloseStatus(Map<String, Object> paramMap) throws Exception {
        log.info("供应链关闭信息同步参数：" + paramMap);
        Map<String, Object> resultMap = new HashMap<String, Object>(8);
        // success starts as FALSE, so every early return reports failure without setting it again.
        resultMap.put("success", Boolean.FALSE);
        if (Objects.isNull(paramMap) || 0 == paramMap.size()) {
            resultMap.put("message", ResManager.loadKDString("传入参数为空。", "BillGenericService_16", "scm-pur-mservice"));
            return resultMap;
        }

        // paramMap keys are order ids matched against the entries' pobillid. The orders load with
        // their header and entry close fields only.
        QFilter orderQFilter = new QFilter("materialentry.pobillid", "in", paramMap.keySet());
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                "billstatus, closer, closereason, closedate, materialentry.pobillid, materialentry.poentryid, "
                        + "materialentry.entrystatus, materialentry.rowcloser, materialentry.rowclosereason, "
                        + "materialentry.rowclosedate",
                new QFilter[] {orderQFilter});

        if (orders == null || 0 == orders.length) {
            resultMap.put("message", ResManager.loadKDString("根据入参没有查询到协同订单数据。", "BillGenericService_14", "scm-pur-mservice"));
            return resultMap;
        }

        for (DynamicObject order : orders) {
            DynamicObjectCollection tempMaterialentry = order.getDynamicObjectCollection("materialentry");
            if (null == tempMaterialentry || 0 == tempMaterialentry.size()) {
                continue;
            }
            // The lookup uses only the first entry's pobillid. Orders with no entries are skipped.
            DynamicObject materialentry = tempMaterialentry.get(0);
            String orderId = materialentry.getString("pobillid");
            //根据关键字,从客户端传递过来的Map中拿值
            Object mapObj = paramMap.get(orderId);
            Map<String, Object> imOrder = null;
            if (null == mapObj) {
                continue;
            }
            // The value must be a map. Any other type, or an empty map, skips the order.
            if (mapObj instanceof Map) {
                imOrder = (Map<String, Object>)mapObj;
            }
            if (null == imOrder || 0 == imOrder.size()) {
                continue;
            }

            Object closeStatusObj = imOrder.get("closeStatus");
            Object alertDateObj = imOrder.get("alertDate");
            Object closerObj = imOrder.get("closer");
            Date alertDate = null;
            // closerId defaults to 0 and alertDate to null when absent. alertDate must parse with
            // the yyyy-MM-dd HH:mm:ss pattern.
            Long closerId = 0L;
            String closeStatus = "";
            if (null != closerObj) {
                closerId = Long.parseLong(closerObj.toString());
            }
            if (null != alertDateObj) {
                alertDate = DateUtil.string2date(alertDateObj.toString(), "yyyy-MM-dd HH:mm:ss");
            }
            // Without closeStatus the whole order is skipped, including its entry statuses.
            if (null == closeStatusObj) {
                continue;
            }
            closeStatus = closeStatusObj.toString();
            //0表示手动关闭,1表示手动打开
            if ("0".equals(closeStatus)) {
                // Closing sets billstatus D together with the closer and date, and opening sets C
                // and clears them. Any other value leaves the header unchanged but still processes
                // the entries.
                order.set("billstatus", "D");
                order.set("closer_id", closerId);
                order.set("closedate", alertDate);
            } else if ("1".equals(closeStatus)) {
                order.set("billstatus", "C");
                order.set("closer_id", 0L);
                order.set("closedate", null);
            }
            DynamicObjectCollection materialentry2 = order.getDynamicObjectCollection("materialentry");
            if (null != materialentry2) {
                for (DynamicObject entry : materialentry2) {
                    String poentryid = entry.getString("poentryid");
                    // Entry statuses sit in the same inner map, keyed by each entry's poentryid,
                    // alongside closeStatus, alertDate and closer. A blank value skips the entry.
                    Object entryCloseStatusObj = imOrder.get(poentryid);
                    if (StringUtils.isBlank(entryCloseStatusObj)) {
                        continue;
                    }
                    String entryCloseStatus = entryCloseStatusObj.toString();
                    //0表示手动关闭,1表示手动打开
                    if ("0".equals(entryCloseStatus)) {
                        // Closing an entry sets entrystatus B with the row closer and date, and
                        // opening sets A. Opening clears rowcloser_id with null, while the header
                        // uses 0L for the same purpose.
                        entry.set("entrystatus", "B");
                        entry.set("rowcloser_id", closerId);
                        entry.set("rowclosedate", alertDate);
                    } else if ("1".equals(entryCloseStatus)) {
                        entry.set("entrystatus", "A");
                        entry.set("rowcloser_id", null);
                        entry.set("rowclosedate", null);
                    }
                }
            }
        }
        //提交修改的数据（保存单据）
        try {
            // All loaded orders are saved in one call, including any that were skipped above.
            SRMStoreDataTraceHelper.saveStoreData(orders);
        } catch (Exception e) {
            //保存出错,日志记录保存失败
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("供应链关闭信息同步异常，异常原因：" + ExceptionUtil.getStackTrace(e));
            return resultMap;
        }
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", ResManager.loadKDString("供应链关闭信息同步成功。", "BillGenericService_15", "scm-pur-mservice"));
        return resultMap;
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#updatePurWriteOffStatus(java.util.Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> updatePurWriteOffStatus(Map<String, Object> paramMap) throws Exception {
        // Syncs the write-off flag from the supply chain side onto collaboration bills.
        log.info("供应链同步协同冲销信息参数：" + paramMap);
        Map<String, Object> resultMap = new HashMap<String, Object>(8);
        resultMap.put("success", Boolean.FALSE);
        if (Objects.isNull(paramMap) || 0 == paramMap.size()) {
            resultMap.put("message", ResManager.loadKDString("传入参数为空。", "BillGenericService_16", "scm-pur-mservice"));
            return resultMap;
        }

        if (!paramMap.containsKey("type") || !paramMap.containsKey("dataMap")) {
            resultMap.put("message", ResManager.loadKDString("传入参数的结构不符合接口要求", "BillGenericService_17", "scm-pur-mservice"));
            return resultMap;
        }
        Object typeObj = paramMap.get("type");
        String type = "";
        if (null != typeObj) {
            type = typeObj.toString();
        }
        // type must be "0" or "1". updateWriteOffBillByImId writes it as writeoffflag and uses it
        // to pick the write-back direction.
        if (!"0".equals(type) && !"1".equals(type)) {
            resultMap.put("message", ResManager.loadKDString("传入参数中的冲销类型不在协同限定的范围内", "BillGenericService_18", "scm-pur-mservice"));
            return resultMap;
        }
        // dataMap maps a source entity key to a Set of bill ids. A value that is not a Set fails
        // the cast inside the loop and is reported through the catch.
        Map<String, Object> dataMap = (Map<String, Object>)paramMap.get("dataMap");
        if (null == dataMap || dataMap.size() == 0) {
            resultMap.put("message", ResManager.loadKDString("传入的待处理单据集合为空", "BillGenericService_19", "scm-pur-mservice"));
            return resultMap;
        }
        // TX.required joins any outer transaction. An exception marks it for rollback, and the
        // method reports failure with the exception's message.
        try (TXHandle h = TX.required()){
            try {
                Set<String> purInOrRevIdSet = new HashSet<String>(1024);
                // First pass: flags each source entity's bills and collects their ids. The second
                // pass then flags the pur_check and pur_invoice entries whose source bill id is
                // among those ids.
                for (Entry<String, Object> entry : dataMap.entrySet()) {
                    Set<String> tempSet = updateWriteOffBillByImId(entry.getKey(), (Set<Object>)entry.getValue(),
                            type);
                    if (null != tempSet && tempSet.size() > 0) {
                        purInOrRevIdSet.addAll(tempSet);
                    }
                }
                if (purInOrRevIdSet.size() > 0) {
                    updateWriteOffBillByImId("pur_check", purInOrRevIdSet, type);
                    updateWriteOffBillByImId("pur_invoice", purInOrRevIdSet, type);
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            log.error("@@@kd.scm.pur.service.BillGenericService处理单据异常，异常原因"
                    + ExceptionUtil.getStackTrace(e));
            resultMap.put("message", e.getMessage());
            return resultMap;
        }

        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", ResManager.loadKDString("供应链同步协同冲销信息成功", "BillGenericService_20", "scm-pur-mservice"));
        return resultMap;
    }

    /**
     * 根据入参中的源单ID，将相应单据中的冲销标识修改为指定的冲销状态
     *
     * @param entityKey
     * @param list
     * @param type
     * @return 处理过的单据ID
     */
    private Set<String> updateWriteOffBillByImId(String entityKey, Set<?> list, String type) {
        // Loads the bills whose source bill id is in the list, sets writeoffflag to type, saves
        // them, then runs the write-back once per bill as allowed by appCache. Returns the ids of
        // the bills it loaded.
        Set<String> retSet = new HashSet<String>(1024);
        if (StringUtils.isEmpty(entityKey) || null == list || list.size() == 0 || StringUtils.isEmpty(type)) {
            return retSet;
        }
        // By default the header-level writeoffflag is set and bills are matched through
        // materialentry.srcbillid. pur_invoice uses its own entry and field names, and pur_check
        // loads and flags entry-level fields instead.
        String filterNameStr = "materialentry.srcbillid";
        String selectStr = "id,writeoffflag";
        if ("pur_invoice".equals(entityKey)) {
            filterNameStr = "entryentity1.srcbillid1";
            selectStr = "id,entryentity1.srcbillid1,entryentity1.writeoffflag";
        }
        if ("pur_check".equals(entityKey)) {
            selectStr = "id,materialentry.srcbillid,materialentry.writeoffflag";
        }

        //传入的参数的类型不确定，此处需要做一遍转换
        HashSet<String> setList = new HashSet<>(list.size());
        for (Object temp : list) {
            if (null != temp) {
                setList.add(String.valueOf(temp));
            }
        }
        QFilter filter = new QFilter(filterNameStr, "in", setList);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, selectStr, new QFilter[] {filter});

        if (null == bills || 0 == bills.length) {
            return retSet;
        }
        for (DynamicObject tempBill : bills) {
            retSet.add(tempBill.getString("id"));
            if ("pur_invoice".equals(entityKey) || "pur_check".equals(entityKey)) {
                String entryKeyStr = "materialentry";
                String srcBillIdStr = "srcbillid";
                if ("pur_invoice".equals(entityKey)) {
                    entryKeyStr = "entryentity1";
                    srcBillIdStr = "srcbillid1";
                }
                DynamicObjectCollection materialentry = tempBill.getDynamicObjectCollection(entryKeyStr);
                for (DynamicObject entry : materialentry) {
                    String srcBillId = entry.getString(srcBillIdStr);
                    // Entry matching checks the raw srcBillId string against the original input
                    // set.
                    if (list.contains(srcBillId)) {
                        entry.set("writeoffflag", type);
                    }
                }
            } else {
                tempBill.set("writeoffflag", type);
            }

        }
        //提交修改的数据（保存单据）
        SRMStoreDataTraceHelper.saveStoreData(bills);
        // pur_moduledelivery returns an empty set after saving, so its ids do not feed the second
        // pass and no cache or write-back step runs for it.
        if ("pur_moduledelivery".equals(entityKey)) {
            return new HashSet<String>(1);
        }

        //更新缓存
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper
                .newDynamicObject(entityKey).getDynamicObjectType();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(retSet.toArray(), dynamicObjectType);

        //再执行write操作时，去校验缓存，要和缓存的冲销标识比对，若重复，不操作
        if (0 == dynamicObjects.length) {
            return retSet;
        }
        // The write-off state is cached under each reloaded bill's number: "writeoff",
        // "backwriteoff" or absent.
        for (DynamicObject bill : dynamicObjects) {
            String writeoffFlag = appCache.get(bill.getString("billno"), String.class);
            switch (type) {
            case "1":
                // Type "1" reverses the quantity write-back as a delete would, unless the cached
                // flag already reads "writeoff", so a repeated call for the same bill does not
                // subtract again.
                if (!"writeoff".equals(writeoffFlag)) {
                    writeBack(entityKey, new DynamicObject[] {bill}, "delete", false, false);
                }
                appCache.put(bill.getString("billno"), "writeoff");
                break;
            case "0":
                // Type "0" writes back as an audit with both add flags true, but only when a
                // marker is cached and it is not "backwriteoff", which means after an earlier type
                // "1". A bill with no marker gets no write-back but is still marked
                // "backwriteoff".
                if (!"backwriteoff".equals(writeoffFlag) && writeoffFlag != null) {
                    writeBack(entityKey, new DynamicObject[] {bill}, "audit", true, true);
                }
                appCache.put(bill.getString("billno"), "backwriteoff");
                break;
            default:
                break;
            }
        }

        return retSet;
    }

    /**
     * Routes by entity: receipt and instock bills go to ScmcUtil.writeBackData with the status
     * name, while receipt return and return bills use their own helpers with the add flag.
     * pur_check, pur_invoice and any other entity fall through with no write-back.
     */
    private void writeBack(String entityKey, DynamicObject[] dynamicObjects, String receiptStatus,
                           Boolean receiptReturnIsAdd, Boolean returnIsAdd) {
        if ("pur_receipt".equals(entityKey) || "pur_instock".equals(entityKey)) {
            //采购入库,收料通知回写采购订单已入库和未入库数量
            ScmcUtil.writeBackData(dynamicObjects, receiptStatus);
        }
        if ("pur_receipt_return".equals(entityKey)) {
            //采购退料回写采购订单的已退货数量
            List<DynamicObject> dyns = Arrays.stream(dynamicObjects).collect(Collectors.toList());
            PurReceiptReturnUtil.writeBackPoSumRecRetQty(dyns, receiptReturnIsAdd);
        }
        if ("pur_return".equals(entityKey)) {
            //采购退货回写采购订单已退库数量
            PurReturnUtil.writeBackPoSumReturnQty(dynamicObjects, returnIsAdd);
        }
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#clearSaloutEntryAutoRecBillno(java.util.Set)
     */
    @Override
    public void clearSaloutEntryAutoRecBillno(Set<String> paramSet) throws Exception {
        // A null or empty set returns without calling the helper.
        if (Objects.isNull(paramSet) || paramSet.isEmpty()) {
            return;
        }
        //清除自动生成的收料通知单号
        PurReceiptDeleteHelper.cleanAutoReceiveBillNo(paramSet);
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#clearSaloutEntryAutoAcceptBillNo(java.util.Set)
     */
    @Override
    public void clearSaloutEntryAutoAcceptBillNo(Set<String> paramSet) throws Exception {
        // A null or empty set returns without calling the helper.
        if (Objects.isNull(paramSet) || paramSet.isEmpty()) {
            return;
        }
        //清除自动生成的验收单号
        PurReceiptDeleteHelper.cleanAutoAcceptBillNo(paramSet);
    }

    @Deprecated
    @SuppressWarnings("unused")
    public List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> entitys,
                                                              Map<String, String> paramMap) {
        // Passes straight through to PurSalStockPushHelper.
        return PurSalStockPushHelper.pushAcceptBillByPurSaloutstock(entitys, paramMap);
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#getStockExtPro()
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> getStockExtPro() throws Exception {
        //批次独立分录新增
        Map<String, String> extPro = new LinkedHashMap<>(PurBatchStockHelper.assembleBatchExtEntryPro());
        if (log.isInfoEnabled()) {
            log.info("kd.scm.pur.business.PurBatchStockHelper.assembleBatchExtEntryPro"+extPro.toString());
        }

        // Overlays the map returned by the scp transfer-entry service, so its keys replace
        // same-named batch keys. The result is cast unchecked to a map of strings.
        extPro.putAll((Map<String, String>)DispatchServiceHelper.invokeBizService("scm", "scp", "IScpTransferEntryProService",
                "getStockExtPro", new Object[0]));

        if (log.isInfoEnabled()) {
            log.info("kd.scm.scp.business.ScpSalOutStockBillHelper.assembleAutoExtStockBill"+extPro.toString());
        }
        return extPro;
    }

    /* (non-Javadoc)
     * @see kd.scm.pur.service.IBillGenericService#getOrderBillExtPro()
     */
    @Override
    public Map<String, String> getOrderBillExtPro() throws Exception {
        // Passes straight through to PurOrderBillHelper.
        return PurOrderBillHelper.assembleCreateOrderExtEntryPro();
    }

    /**
     * 更新pur_modulereceipt分录的下游单据信息
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> updatePurModulereceiptDownStreamData(Map<Long, Map<String, Object>> paramMap) {

        Map<String, Object> resultMap = new HashMap<>(8);
        // A null or empty paramMap, and later entry ids that match no bill, both return success
        // false with the message "param error".
        if (CollectionUtils.isEmpty(paramMap)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param error");
            return resultMap;
        }

        Set<Long> keySet = paramMap.keySet();

        QFilter qf = new QFilter("materialentry.id", "in", keySet);
        // Loads only the header id and the entry's downstream fields, so the save touches just
        // those.
        String selectProperties = "id," + "materialentry.id," + "materialentry.downstreambilltype,"
                + "materialentry.downstreambillno," + "materialentry.downstreambillid,"
                + "materialentry.downstreambillentryid";
        DynamicObject[] loads = BusinessDataServiceHelper.load("pur_modulereceipt", selectProperties, new QFilter[] {qf});
        if (loads == null || loads.length <= 0) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param error");
            return resultMap;
        }
        for (DynamicObject dy : loads) {
            DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject materialentry : materialentrys) {
                // The entry pk must be a Long for the map lookup. Entries absent from paramMap
                // keep their values.
                Long entryId = (Long)materialentry.getPkValue();
                Map<String, Object> map = paramMap.get(entryId);
                if (map == null) {
                    continue;
                }
                Object billtype = map.get("billtype");
                if (billtype != null) {
                    // billtype may arrive as a bill-type object, whose number is stored, or as a
                    // plain value, which is stored as is. billid and entryid are stored as
                    // strings, and a null value leaves its field unchanged.
                    if (billtype instanceof DynamicObject) {
                        DynamicObject billtypeDy = (DynamicObject)billtype;
                        materialentry.set("downstreambilltype", billtypeDy.getString("number"));
                    } else {
                        materialentry.set("downstreambilltype", billtype);
                    }
                }
                Object billno = map.get("billno");
                if (billno != null) {
                    materialentry.set("downstreambillno", billno);
                }
                Object billid = map.get("billid");
                if (billid != null) {
                    materialentry.set("downstreambillid", String.valueOf(billid));
                }
                Object entryid = map.get("entryid");
                if (entryid != null) {
                    materialentry.set("downstreambillentryid", String.valueOf(entryid));
                }
            }
        }
        // All loaded headers are saved in one call, and success is reported once the save returns.
        SRMStoreDataTraceHelper.saveStoreData(loads);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", "success");
        return resultMap;
    }

    /**
     * 更新pur_moduleconsume子分录的下游单据信息
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> updatePurModuleConsumeDownStreamData(Map<Long, Map<String, Object>> paramMap) {
        Map<String, Object> resultMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(paramMap)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param error");
            return resultMap;
        }
        Set<Long> keySet = paramMap.keySet();
        // Finds the headers through the sub-entry id, then loads them in full by pk so that the
        // nested subentryentity rows are present.
        QFilter qf = new QFilter("materialentry.subentryentity.id", "in", keySet);
        Set<Long> ids = new HashSet<>(8);
        DynamicObjectCollection queryData = QueryServiceHelper.query("pur_moduleconsume", "id", new QFilter[] {qf});
        for (DynamicObject dy : queryData) {
            ids.add(dy.getLong("id"));
        }

        // A blank new object is created only to supply the entity's type for the load by pk.
        DynamicObject poduleConsumeDyn = BusinessDataServiceHelper.newDynamicObject("pur_moduleconsume");
        DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(), poduleConsumeDyn.getDynamicObjectType());
        if (loads == null || loads.length <= 0) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param error");
            return resultMap;
        }
        for (DynamicObject dy : loads) {
            DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject materialentry : materialentrys) {
                DynamicObjectCollection subentryentitys = materialentry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subentryentity : subentryentitys) {
                    // The sub-entry pk must be a Long to match paramMap keys. Sub-entries absent
                    // from the map keep their values, and the field rules match those of the
                    // module receipt update.
                    Long entryId = (Long)subentryentity.getPkValue();
                    Map<String, Object> map = paramMap.get(entryId);
                    if (map == null) {
                        continue;
                    }

                    Object billtype = map.get("billtype");
                    if (billtype != null) {
                        if (billtype instanceof DynamicObject) {
                            DynamicObject billtypeDy = (DynamicObject)billtype;
                            subentryentity.set("downstreambilltype", billtypeDy.getString("number"));
                        } else {
                            subentryentity.set("downstreambilltype", billtype);
                        }
                    }
                    Object billno = map.get("billno");
                    if (billno != null) {
                        subentryentity.set("downstreambillno", billno);
                    }
                    Object billid = map.get("billid");
                    if (billid != null) {
                        subentryentity.set("downstreambillid", String.valueOf(billid));
                    }
                    Object entryid = map.get("entryid");
                    if (entryid != null) {
                        subentryentity.set("downstreambillentryid", String.valueOf(entryid));
                    }
                }
            }
        }
        // All loaded headers are saved in one call, and success is then reported with the message
        // "success".
        SRMStoreDataTraceHelper.saveStoreData(loads);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", "success");
        return resultMap;
    }

}
