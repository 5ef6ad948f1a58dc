/*
 * Applies or reverses verification write-back for lists of row maps, which arrive through a
 * distributed transaction call, a direct list call or a JSON string. doExecute, apVerify,
 * apUnVerify and execVerifyData each check their input, choose a data channel and a direction, and
 * then hand off to handleVerifyData. That method folds the rows into one value object per entry
 * primary key and gathers the owning bill ids. It then passes both to the store utility that
 * matches the channel. Empty or malformed input is reported as a KDException with code
 * VERIFYSERVICE_CODE_002.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.common.consts.APVerifyEntryVo;
import kd.scm.pur.common.util.StoreVerifyServiceDataLocalUtil;
import kd.scm.pur.common.util.StoreVerifyServiceDataUtil;
import kd.scm.pur.common.util.StoreVerifyServiceXkDataUtil;

public class VerifyService extends BaseECService implements IVerifyService {

    private static final Log log = LogFactory.getLog(VerifyService.class);

    /**
     * Reads "disposelist" and "isverify" from the CommonParam. A Boolean true routes to apVerify
     * and false routes to apUnVerify, and only after that is the response marked as success with
     * message "ok". When isverify is absent or is not a Boolean, nothing is processed and the
     * empty response is returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        log.info("VerifyService#doExecute");
        CommonDtxResponse result = new CommonDtxResponse();
        if (param instanceof CommonParam) {
            Map<String, Object> mapAll = ((CommonParam) param).getAll();
            Object disposelist = mapAll.get("disposelist");
            Object isverify = mapAll.get("isverify");
            if (isverify instanceof Boolean) {
                if ((Boolean) isverify) {
                    this.apVerify((List<Map<String, Object>>) disposelist);
                } else {
                    this.apUnVerify((List<Map<String, Object>>) disposelist);
                }
                result.put("success", true);
                result.put("message", "ok");
            }
        } else {
            String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
            log.warn("VerifyService#apVerify" + errorMessage + "参数必须是一个kd.bos.kdtx.common.CommonParam");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }

        return result;
    }

    /**
     * The channel is read from the last map in the list only, so dataChannel values in earlier
     * maps are ignored. When that map has no dataChannel, the rows go to the "cosmic" channel. A
     * null or empty list throws instead of returning.
     */
    @Override
    public void apVerify(List<Map<String, Object>> disposeList) throws KDException {
        log.info("VerifyService#apVerify");
        if (disposeList != null && !disposeList.isEmpty()) {
            Map<String, Object> dataChannelMap = disposeList.get(disposeList.size() - 1);
            Object dataChannel = dataChannelMap.get("dataChannel");
            if (dataChannel != null) {
                this.handleVerifyData(disposeList, dataChannel.toString(), true);
            } else {
                this.handleVerifyData(disposeList, "cosmic", true);
            }
        } else {
            String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
            log.warn("VerifyService#apVerify" + errorMessage + "传入的数据包为空或者集合元素为空");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
    }

    /**
     * Used for JSON input: the string is parsed into a list of maps and is always handled on the
     * "XkCloud" channel, with isVerify choosing verify or reverse. Because handleVerifyData runs
     * inside the try, a failure while storing is also reported as a conversion failure that
     * carries the original message.
     */
    @Override
    public void execVerifyData(String disposeList, Boolean isVerify) throws KDException {
        log.info("VerifyService#apVerify");
        if (disposeList != null && !disposeList.isEmpty()) {
            try {
                List<Map<String, Object>> mapList = (List<Map<String, Object>>) SerializationUtils
                    .fromJsonString(disposeList, List.class);
                this.handleVerifyData(mapList, "XkCloud", isVerify);
            } catch (Exception e) {
                String errorMessage = MessageFormat.format(
                    ResManager.loadKDString("需要处理的数据转换失败，请检查参数{0}。", "VerifyService_1", "scm-pur-mservice"),
                    e.getMessage());
                log.warn("VerifyService#apVerify" + errorMessage + "传入的数据包为空或者集合元素为空");
                throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
            }
        } else {
            String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
            log.warn("VerifyService#apVerify" + errorMessage + "传入的数据包为空或者集合元素为空");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
    }

    /**
     * Mirrors apVerify with the direction flag set to false, so the same last-element channel rule
     * and the same "cosmic" default apply.
     */
    @Override
    public void apUnVerify(List<Map<String, Object>> disposeList) throws KDException {
        log.info("VerifyService#apUnVerify");
        if (disposeList != null && !disposeList.isEmpty()) {
            Map<String, Object> dataChannelMap = disposeList.get(disposeList.size() - 1);
            Object dataChannel = dataChannelMap.get("dataChannel");
            if (dataChannel != null) {
                this.handleVerifyData(disposeList, dataChannel.toString(), false);
            } else {
                this.handleVerifyData(disposeList, "cosmic", false);
            }
        } else {
            String errorMessage = ResManager.loadKDString("接口参数异常", "VerifyService_0", "scm-pur-mservice");
            log.info("VerifyService#apUnVerify" + errorMessage + "传入的数据包为空或者集合元素为空");
            throw new KDException(new ErrorCode("VERIFYSERVICE_CODE_002", errorMessage));
        }
    }

    /**
     * 处理核销数据
     * @param disposeList 核销数据集合
     * @param dataChannel 数据环境
     * @param isAdd true 核销，false 反核销
     */
    private void handleVerifyData(List<Map<String, Object>> disposeList, String dataChannel, boolean isAdd) {
        if (log.isInfoEnabled()) {
            log.info("handleVerifyData#disposeList{}", SerializationUtils.toJsonString(disposeList));
        }
        // Keyed by entry primary key, so that repeated rows for one entry merge into a single
        // value object.
        Map<Long, APVerifyEntryVo> verifyEntryModelMap = new HashMap<>(disposeList.size());
        // This default relation reaches the single-relation stores when no row is accepted.
        // Otherwise it ends as the relation of the last accepted row, so mixed relations collapse
        // to one on those channels.
        String verifyRelationParam = "purself";
        Set<Long> bills = new HashSet<>(disposeList.size());
        for (Map<String, Object> map : disposeList) {
            Object verifyrelation = map.get("verifyrelation");
            // Rows with no verifyrelation, or with one the local check rejects, are skipped
            // entirely and add no bill id. Accepted rows must carry entrypk and pk, because both
            // are parsed through toString.
            if (verifyrelation != null && StoreVerifyServiceDataLocalUtil.checkVerifyRelation((String) verifyrelation)) {
                Long entrypk = Long.valueOf(map.get("entrypk").toString());
                APVerifyEntryVo apVerifyEntryVo = verifyEntryModelMap.get(entrypk);
                Object verifyqty = map.get("verifyqty");
                Object verifybaseqty = map.get("verifybaseqty");
                // Example: two rows for entrypk 7 with verifyqty 2 and 3 give one object with
                // quantity 5. Entity, pk, relation and the written-off flag stay as set by the
                // first row.
                if (apVerifyEntryVo != null) {
                    if (verifyqty != null) {
                        apVerifyEntryVo.setVerifyQty(apVerifyEntryVo.getVerifyQty().add(new BigDecimal(verifyqty.toString())));
                    }
                    if (verifybaseqty != null) {
                        apVerifyEntryVo.setVerifyBaseQty(apVerifyEntryVo.getVerifyBaseQty().add(new BigDecimal(verifybaseqty.toString())));
                    }
                } else {
                    apVerifyEntryVo = new APVerifyEntryVo();
                    apVerifyEntryVo.setEntity((String) map.get("entity"));
                    apVerifyEntryVo.setEntityId(Long.valueOf(map.get("pk").toString()));
                    apVerifyEntryVo.setEntryPk(Long.valueOf(map.get("entrypk").toString()));
                    apVerifyEntryVo.setVerifyRelation((String) verifyrelation);
                    Object iswrittenoffverify = map.get("iswrittenoffverify");
                    if (iswrittenoffverify != null) {
                        // 传递是否核销完毕
                        apVerifyEntryVo.setIswrittenoffverify((Boolean) iswrittenoffverify);
                    }
                    if (verifyqty != null) {
                        apVerifyEntryVo.setVerifyQty(new BigDecimal(verifyqty.toString()));
                    }
                    if (verifybaseqty != null) {
                        apVerifyEntryVo.setVerifyBaseQty(new BigDecimal(verifybaseqty.toString()));
                    }
                    verifyEntryModelMap.put(apVerifyEntryVo.getEntryPk(), apVerifyEntryVo);
                }
                // Held in a set, so a bill with several entries is listed once.
                bills.add(apVerifyEntryVo.getEntityId());
                verifyRelationParam = apVerifyEntryVo.getVerifyRelation();
            }
        }
        log.info("VerifyService#handleVerifyData#verifyEntryModelMap" + verifyEntryModelMap);
        // The channel picks the store. "cosmic" and "ierp" each take every merged entry under one
        // relation, and a channel other than these and "XkCloud" stores nothing.
        if ("cosmic".equals(dataChannel)) {
            log.info("VerifyService#handleVerifyData#bills:after" + bills);
            log.info("VerifyService#handleVerifyData#verifyEntryModelMap:after" + verifyEntryModelMap);
            StoreVerifyServiceDataUtil.storeVerifyDataFactory(verifyRelationParam, bills, verifyEntryModelMap, isAdd);
        } else if ("XkCloud".equals(dataChannel)) {
            // XkCloud groups the merged entries by their own verification relation, keyed by entry
            // pk as a string, and calls its store once per relation. Each of those calls gets the
            // full bill set, not only the bills of that relation.
            Map<String, Map<String, APVerifyEntryVo>> verifyrelationMap = new HashMap<>(disposeList.size());
            for (Map.Entry<Long, APVerifyEntryVo> entry : verifyEntryModelMap.entrySet()) {
                Map<String, APVerifyEntryVo> verifyEntryXkModelMap = verifyrelationMap
                    .get(entry.getValue().getVerifyRelation());
                if (verifyEntryXkModelMap != null) {
                    verifyEntryXkModelMap.putIfAbsent(String.valueOf(entry.getKey()), entry.getValue());
                } else {
                    verifyEntryXkModelMap = new HashMap<>(disposeList.size());
                    verifyEntryXkModelMap.putIfAbsent(String.valueOf(entry.getKey()), entry.getValue());
                }
                // putIfAbsent keeps the map already registered for a relation, so a newly built
                // map is stored only for that relation's first entry.
                verifyrelationMap.putIfAbsent(entry.getValue().getVerifyRelation(), verifyEntryXkModelMap);
            }
            for (Map.Entry<String, Map<String, APVerifyEntryVo>> entry : verifyrelationMap.entrySet()) {
                StoreVerifyServiceXkDataUtil.storeVerifyDataFactory(entry.getKey(), bills, entry.getValue(), isAdd);
            }
        } else if ("ierp".equals(dataChannel)) {
            log.info("VerifyService#handleVerifyData#bills:after" + bills);
            log.info("VerifyService#handleVerifyData#verifyEntryModelMap:after" + verifyEntryModelMap);
            StoreVerifyServiceDataLocalUtil.storeVerifyDataFactory(verifyRelationParam, bills, verifyEntryModelMap, isAdd);
        }
    }
}
