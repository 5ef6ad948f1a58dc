/*
 * Writes back the unverified quantity and unverified base quantity on downstream purchase
 * in-stock, receipt and return bills after an upstream verify or unverify run. executeUnMatchQty
 * reads the relation type, the upstream bill and entry ids (JSON) and the isAdd flag from the
 * parameter map, then picks the upstream entity and downstream store entity. The tracked target
 * row links (BFTrackerServiceHelper) turn upstream entry ids into downstream entry ids, and the
 * downstream bills are loaded by those ids. storeVerifyData asks
 * PurStockAvailableMatchBasicQtyHelper for quantities keyed by source entry id, sets them on
 * matching rows, and saves the bills. When isAdd is true, finding no downstream bill throws
 * KDException VERIFYSERVICE_CODE_003; when it is false, whatever is found is written.
 */
package kd.scm.pur.service.kdtx;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pur.business.PurStockAvailableMatchBasicQtyHelper;
import kd.scm.pur.common.util.StoreVerifyServiceDataUtil;

/**
 * @Description: 供应链服务接口【根据核销关系，更新下游采购入库单、退库单的未核销数量信息】
 */
public final class PurStockUnMatchDataUpdateService extends BaseECService {

    private static final Log log = LogFactory.getLog(StoreVerifyServiceDataUtil.class);

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        return null;
    }

    /**
     * 根据核销关系，对采购入库单/退库单的 未核销/未核销基本单位数量 进行回写。
     */
    public void executeUnMatchQty(Map<String, Object> paramMap) throws KDException {
        // Without verifyRelation the method does nothing.
        Object verifyRelation = paramMap.get("verifyRelation");
        if (verifyRelation != null) {
            // If verifyBillIds is absent, the bill id collection stays an empty set.
            Collection<Long> verifyBillIds = new HashSet<>(1024);
            Object verifyBillIdsString = paramMap.get("verifyBillIds");
            if (verifyBillIdsString != null) {
                verifyBillIds = SerializationUtils.fromJsonString(verifyBillIdsString.toString(), Collection.class);
            }
            Object executeDataString = paramMap.get("executeData");
            // isAdd goes through its string form, so a missing key becomes "null" and then false,
            // which takes the unverify path.
            Boolean isAdd = Boolean.valueOf(String.valueOf(paramMap.get("isAdd")));
            Collection<Long> verifyEntryIds = new HashSet<>();
            // executeData holds the upstream entry ids. If it is absent they stay empty, and
            // getVerifyScEntry then keeps no links at all.
            if (executeDataString != null && !paramMap.isEmpty()) {
                verifyEntryIds = SerializationUtils.fromJsonString(executeDataString.toString(), Collection.class);
            }
            // appurin maps im_purinbill to pur_instock, appurreced maps im_purreceivebill to
            // pur_receipt, and appurreturn maps im_purinbill to pur_return. purself and ominself
            // both update in-stock and return bills, and any other relation is ignored.
            switch (String.valueOf(verifyRelation)) {
                case "appurin":
                    // 下游入库单
                    storeApVerifyData("im_purinbill", "pur_instock", verifyBillIds, verifyEntryIds, isAdd);
                    break;
                case "appurreced":
                    // 下游收货单
                    storeApVerifyData("im_purreceivebill", "pur_receipt", verifyBillIds, verifyEntryIds, isAdd);
                    break;
                case "appurreturn":
                    // 下游退库单
                    storeApVerifyData("im_purinbill", "pur_return", verifyBillIds, verifyEntryIds, isAdd);
                    break;
                case "purself":
                    // 下游入库单和退库单
                    storeApPurSelf(verifyBillIds, verifyEntryIds, isAdd);
                    break;
                case "ominself":
                    // 下游入库单和退库单
                    storeApPurSelf(verifyBillIds, verifyEntryIds, isAdd);
                    break;
                // 其他核销关系不处理
                default:
                    break;
            }
        }
    }

    /**
     * 处理应付对应的入库、退库单
     */
    private void storeApVerifyData(String verifyEntity, String storeEntity, Collection<Long> verifyBillIds,
                                   Collection<Long> verifyEntryIds, Boolean isAdd) {
        // 查询下游单据分录
        Set<Long> verifyScEntry = getVerifyScEntryAssmableOm(verifyEntity, "billentry", verifyBillIds, verifyEntryIds);
        // 下游单据
        DynamicObject[] purInstock = BusinessDataServiceHelper.load(
                storeEntity,
                "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty" +
                        ",materialentry.qty,materialentry.basicqty" +
                        ",materialentry.srcbilltype,materialentry.srcentryid,materialentry.jointdatachannelid",
                new QFilter[]{
                        new QFilter("materialentry.id", "in", verifyScEntry)
                }
        );
        // 核销
        if (isAdd) {
            // 下游无单据时抛出异常
            if ((purInstock == null || purInstock.length <= 0)) {
                // Only the verify path needs downstream bills; the unverify path passes an empty
                // result on, and storeVerifyData simply returns.
                String errorMessage = ResManager.loadKDString("数据包暂不满足协同核销数据反写。", "PurStockUnMatchDataUpdateService_0", "scm-pur-mservice");
                log.warn("VerifyService#handleVerifyData#errorMessage" + errorMessage);
                throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_003", errorMessage));
            }
            // 存在下游单据
            storeVerifyData(verifyEntity, purInstock);
        } else {
            // 反核销
            storeVerifyData(verifyEntity, purInstock);
        }
    }

    /**
     * 处理自建采购应付单对应的入库、退库单
     */
    private void storeApPurSelf(Collection<Long> verifyBillIds, Collection<Long> verifyEntryIds, Boolean isAdd) {
        // 查询下游单据分录
        Set<Long> verifyScEntry = getVerifyScEntryAssmableOm("im_purinbill", "billentry", verifyBillIds, verifyEntryIds);
        // 入库单
        DynamicObject[] purInstock = BusinessDataServiceHelper.load(
                "pur_instock",
                "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty" +
                        ",materialentry.qty,materialentry.basicqty" +
                        ",materialentry.srcbilltype,materialentry.srcentryid,materialentry.jointdatachannelid",
                new QFilter[]{
                        new QFilter("materialentry.id", "in", verifyScEntry)
                }
        );
        // 退库单
        DynamicObject[] purReturn = BusinessDataServiceHelper.load(
                "pur_return",
                "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty" +
                        ",materialentry.qty,materialentry.basicqty" +
                        ",materialentry.srcbilltype,materialentry.srcentryid,materialentry.jointdatachannelid",
                new QFilter[]{
                        new QFilter("materialentry.id", "in", verifyScEntry)
                }
        );

        // When verifying with no return bill loaded, each pass sleeps 100 ms, then rebuilds the
        // linked entry ids and reloads pur_return.
        if (isAdd && (purReturn == null || purReturn.length == 0)) {
            // 重试，最多3次
            AtomicInteger atomicInteger = new AtomicInteger(0);
            int maxRetry = 3;
            Long sleepMillis = 100L;
            // getAndIncrement compares the old value, so the counts 0, 1 and 2 pass and 3 stops.
            // The condition looks only at the counter, giving three passes; the debug log shows 1,
            // 2, 3.
            while (atomicInteger.getAndIncrement() < maxRetry) {
                if (log.isDebugEnabled()) {
                    log.debug("storeApPurSelf，第几次重试" + atomicInteger.get());
                }
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the pass carries on with the reload.
                    log.error(ExceptionUtil.getStackTrace(e));
                }
                verifyScEntry = getVerifyScEntryAssmableOm("im_purinbill", "billentry", verifyBillIds, verifyEntryIds);
                purReturn = BusinessDataServiceHelper.load(
                        "pur_return",
                        "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty" +
                                ",materialentry.qty,materialentry.basicqty" +
                                ",materialentry.srcbilltype,materialentry.srcentryid,materialentry.jointdatachannelid",
                        new QFilter[]{
                                new QFilter("materialentry.id", "in", verifyScEntry)
                        }
                );
            }
        }
        // A second round runs only while there are still no returns and the in-stock bill count
        // differs from the verify bill count. For example, 2 verify bills and 1 loaded pur_instock
        // give three 500 ms passes that reload pur_instock.
        if (isAdd && (purReturn == null || purReturn.length == 0) && purInstock.length != verifyBillIds.size()) {
            // 重试，最多3次
            AtomicInteger atomicInteger = new AtomicInteger(0);
            int maxRetry = 3;
            Long sleepMillis = 500L;
            while (atomicInteger.getAndIncrement() < maxRetry) {
                if (log.isDebugEnabled()) {
                    log.debug("storeApPurSelf，第几次重试" + atomicInteger.get());
                }
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    log.error(ExceptionUtil.getStackTrace(e));
                }
                verifyScEntry = getVerifyScEntryAssmableOm("im_purinbill", "billentry", verifyBillIds, verifyEntryIds);
                purInstock = BusinessDataServiceHelper.load(
                        "pur_instock",
                        "billno,materialentry.id,materialentry.unmatchqty,materialentry.unmatchbaseqty" +
                                ",materialentry.qty,materialentry.basicqty" +
                                ",materialentry.srcbilltype,materialentry.srcentryid,materialentry.jointdatachannelid",
                        new QFilter[]{
                                new QFilter("materialentry.id", "in", verifyScEntry)
                        }
                );
            }
        }
        // 核销
        if (isAdd) {
            // 下游无入库单和退库单时抛出异常
            if ((purInstock == null || purInstock.length == 0) && (purReturn == null || purReturn.length == 0)) {
                // After both retry rounds, having neither in-stock nor return bills fails the
                // verify with the same error code as storeApVerifyData.
                String errorMessage = ResManager.loadKDString("数据包暂不满足协同核销数据反写。", "StoreVerifyServiceDataUtil_1", "scm-pur-mservice");
                log.warn("VerifyService#handleVerifyData#errorMessage" + errorMessage);
                throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_003", errorMessage));
            }
            // 存在下游入库单
            if (purInstock != null && purInstock.length > 0) {
                log.info("Verify blue start , pur_instock count :  " + purInstock.length);
                // Both bill kinds pass im_purinbill as the default source bill type;
                // storeVerifyData may still switch it to im_mdc_omcmplinbill.
                storeVerifyData("im_purinbill", purInstock);
            }
            // 存在下游退库单
            if (purReturn != null && purReturn.length > 0) {
                log.info("verify blue start , pur_return count :  " + purReturn.length);
                storeVerifyData("im_purinbill", purReturn);
            }
        } else {
            // 反核销
            storeVerifyData("im_purinbill", purInstock);
            // On unverify both arrays are passed as they are, and an empty or null one makes
            // storeVerifyData return without saving.
            storeVerifyData("im_purinbill", purReturn);
        }
    }

    /**
     * 汇总 billKey 的下游分录id；billKey 为 im_purinbill 时，再汇总 im_mdc_omcmplinbill 的下游分录id
     */
    private Set<Long> getVerifyScEntryAssmableOm(
            String billKey,
            String entryKey,
            Collection<Long> verifyBillIds,
            Collection<Long> verifyEntryIds) {
        // Downstream entry ids from both link sources go into one set, so an entry reached through
        // both appears once; empty results add nothing.
        Set<Long> verifyScEntry = new HashSet<>(8);
        // Links are read from billKey; for im_purinbill the im_mdc_omcmplinbill links are added
        // as well.
        Set<Long> verifyScEntryByIn = getVerifyScEntry(billKey, "billentry",
                verifyBillIds, verifyEntryIds);
        if (!CollectionUtils.isEmpty(verifyScEntryByIn)) {
            verifyScEntry.addAll(verifyScEntryByIn);
        }

        // Only im_purinbill takes the second lookup. For example, appurreced with
        // im_purreceivebill reads only its own links.
        if ("im_purinbill".equals(billKey)) {
            Set<Long> verifyScEntryByOm = getVerifyScEntry("im_mdc_omcmplinbill", "billentry",
                    verifyBillIds, verifyEntryIds);
            if (!CollectionUtils.isEmpty(verifyScEntryByOm)) {
                verifyScEntry.addAll(verifyScEntryByOm);
            }
        }
        return verifyScEntry;
    }

    /**
     * 保存入库单、退库单的未核销数量，未核销基本单位数量
     */
    private void storeVerifyData(String executeEntity, DynamicObject[] storeData) {
        // With no bills there is nothing to match or save.
        if (storeData == null || storeData.length == 0) {
            return;
        }
        Map<String, String> customParamMap = new HashMap<>(16);
        Collection<DynamicObject> allRows = new HashSet<>(1024);
        // 来源单据类型
        String srcbilltype = executeEntity;
        for (DynamicObject bill : storeData) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            if (!CollectionUtils.isEmpty(materialentry)) {
                DynamicObject firstRow = materialentry.get(0);
                String srcbilltypeEntry = firstRow.getString("srcbilltype");
                if ("im_mdc_omcmplinbill".equals(srcbilltypeEntry)) {
                    srcbilltype = srcbilltypeEntry;
                }
            }
            // The rows of every bill are pooled so that assembleJointBill and the quantity query
            // run once for the batch.
            allRows.addAll(materialentry);
        }
        // 数据组装
        List<DynamicObject> queryStockData = PurStockAvailableMatchBasicQtyHelper.assembleJointBill(allRows);
        // srcbilltype is the only custom parameter. The returned map is keyed by source entry id,
        // and each value holds unverifyqty and unverifybaseqty.
        customParamMap.put("srcbilltype", srcbilltype);
        Map<String, Map<String, BigDecimal>> matchERPAvailableDataMap = PurStockAvailableMatchBasicQtyHelper.getErpMatchBasicQty(
                queryStockData, customParamMap);
        Map<String, BigDecimal> stepBasicQty = null;
        DynamicProperty unMatchQtyPro = null;
        DynamicProperty unMatchBaseQtyPro = null;
        for (DynamicObject bill : storeData) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            // The property descriptors are taken from each bill's entry type, and values are
            // written through them onto the rows.
            unMatchQtyPro = materialentry.getDynamicObjectType().getProperty("unmatchqty");
            unMatchBaseQtyPro = materialentry.getDynamicObjectType().getProperty("unmatchbaseqty");
            for (DynamicObject row : materialentry) {
                String srcEntryId = row.getString("srcentryid");
                // Rows are matched by srcentryid. For example, "7001" mapped to {unverifyqty:5,
                // unverifybaseqty:10} sets unmatchqty to 5 and unmatchbaseqty to 10. Rows with no
                // entry keep their old values.
                stepBasicQty = matchERPAvailableDataMap.get(srcEntryId);
                if (stepBasicQty != null) {
                    unMatchQtyPro.setValue(row, stepBasicQty.get("unverifyqty"));
                    unMatchBaseQtyPro.setValue(row, stepBasicQty.get("unverifybaseqty"));
                }
            }
        }
        // All bills are saved in one call, including rows that got no new value.
        SRMStoreDataTraceHelper.saveStoreData(storeData);
    }

    /**
     * isContainTax:判断是否含税
     */
    private boolean isContainTax(DynamicObject bill) {
        // True when taxtype equals either TAXSEXPRICE_INTAX or TAXSINPRICE_INTAX.
        String taxType = bill.getString("taxtype");
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    /**
     * 获取规则下游单据分录id
     */
    private Set<Long> getVerifyScEntry(String entityKey, String entryKey, Collection<Long> bills, Collection<Long> entryIds) {
        // Each BFRow pairs a source row (getSId) with the target row it links to (getId).
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(entityKey, entryKey, bills.toArray(new Long[]{})
                , entryIds.toArray(new Long[]{}), OperateOption.create());
        Set<Long> verifyScEntry = new HashSet<>(bfRowList.size());
        for (BFRow bfRow : bfRowList) {
            BFRowId bfRowSId = bfRow.getSId();
            BFRowId bfRowId = bfRow.getId();
            Long bfRowSIdEntryId = bfRowSId.getEntryId();
            // Only targets whose source entry id is in entryIds are kept. For example, entryIds
            // {11} with links 11→501 and 12→502 gives {501}.
            if (entryIds.contains(bfRowSIdEntryId)) {
                verifyScEntry.add(bfRowId.getEntryId());
            }
        }
        log.info("VerifyService#handleVerifyData#verifyScEntry" + verifyScEntry);
        return verifyScEntry;
    }
}
