/*
 * Applies close and reopen statuses sent in a CommonParam to purchase orders (pur_order) and their
 * material entry rows, then saves them. The parameter map is keyed by order id, and each value is
 * itself a map holding closeStatus, closer, alertDate and per-row statuses keyed by entry id.
 * Orders are loaded once by matching entry pobillid against the map keys, changed in memory, and
 * saved in a single call. A bad or empty parameter returns a success=false response. Failures
 * after that point throw KDBizException, and the success response is only built after the save
 * completes.
 */
package kd.scm.pur.service.kdtx;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 采购协同微服务接口实现类：同步协同订单关闭信息。
 * 接口的返回格式统一为map：
 * 成功时包含如下字段：
 * success：true
 * message：自定义信息
 * 失败时包含如下字段：
 * success：false
 * message：自定义错误信息
 */
public class OrderCloseService extends BaseECService
{
    private static Log log = LogFactory.getLog(OrderCloseService.class);

    /**
     * 根据参数传入的业务数据，更新订单及分录的关闭信息。
     */
    @SuppressWarnings("unchecked")
    @Override
    public DtxResponse doExecute(Object param, Object extraParam) throws Exception
    {
        log.info("pur微服务接口被调用：OrderCloseService(供应链同步协同订单关闭信息接口) begin：");

        CommonDtxResponse result = new CommonDtxResponse();
        // A parameter that is not a CommonParam is not an error thrown to the caller; it comes
        // back as a response with success=false.
        if (!(param instanceof CommonParam)) {
            return getErrorInfo(result, ResManager.loadKDString("接口参数异常",
                    "OrderCloseService_3", "scm-pur-mservice"));
        }

        Map<String, Object> map = ((CommonParam) param).getAll();
        log.info("接口参数:" + map);
        // A null or empty parameter map also returns the success=false response without loading
        // anything.
        if (map == null || map.size() < 1) {
            return getErrorInfo(result, ResManager.loadKDString("接口参数异常为空。",
                    "OrderCloseService_4", "scm-pur-mservice"));
        }

        CommonDtxResponse response = new CommonDtxResponse();
        Map<String, Object> paramMap = ((CommonParam) param).getAll();
        log.info("供应链关闭信息同步参数：" + paramMap);
        // The result starts at success=false and is only switched to true after the save succeeds.
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("success", Boolean.FALSE);
        // 报错信息
        String message = null;
        if (null == paramMap || 0 == paramMap.size()) {
            resultMap.put("message", ResManager.loadKDString("传入参数为空",
                    "OrderCloseService_5", "scm-pur-mservice"));
            throw new KDBizException(ResManager.loadKDString("传入参数为空",
                    "OrderCloseService_5", "scm-pur-mservice"));
        }
        // The map keys are order ids, so an order is loaded when any of its material entries
        // carries one of them in pobillid. For example, keys {"1001","1002"} load both orders in
        // one query.
        QFilter orderQFilter = new QFilter("materialentry.pobillid", "in", paramMap.keySet());
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                "billstatus, closer, closereason, closedate, materialentry.pobillid, materialentry.poentryid, materialentry.entrystatus, materialentry.rowcloser, materialentry.rowclosereason, materialentry.rowclosedate",
                new QFilter[]{orderQFilter});
        // No matching order aborts with an exception, so nothing is saved.
        if (null == orders || 0 == orders.length) {
            resultMap.put("message", ResManager.loadKDString("根据入参没有查询到协同订单数据。",
                    "OrderCloseService_6", "scm-pur-mservice"));
            throw new KDBizException(ResManager.loadKDString("根据入参没有查询到协同订单数据。",
                    "OrderCloseService_6", "scm-pur-mservice"));
        }
        for (DynamicObject order : orders) {
            DynamicObjectCollection tempMaterialentry =
                    order.getDynamicObjectCollection("materialentry");
            if (null == tempMaterialentry || 0 == tempMaterialentry.size()) {
                continue;
            }
            // The order id is read from the first entry's pobillid, which relies on every entry of
            // one order carrying the same value.
            DynamicObject materialEntry = tempMaterialentry.get(0);
            String orderId = materialEntry.getString("pobillid");
            Object mapObj = paramMap.get(orderId);
            Map<String, Object> imOrder = null;
            if (null == mapObj) {
                continue;
            }
            // A value that is not a Map leaves imOrder null, so the order is skipped.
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
            // Without a closer the id stays 0. A non-numeric closer makes parseLong throw, which
            // ends the call before any save.
            Long closerId = 0L;
            if (null != closerObj) {
                closerId = Long.parseLong(closerObj.toString());
            }
            if (null != alertDateObj) {
                // alertDate must match yyyy-MM-dd HH:mm:ss. When it is absent, closedate and
                // rowclosedate are set to null for closing.
                alertDate = DateUtil.string2date(alertDateObj.toString(), "yyyy-MM-dd HH:mm:ss");
            }
            String closeStatus = "";
            // A missing closeStatus skips the whole order, its rows included.
            if (null == closeStatusObj) {
                continue;
            }
            closeStatus = closeStatusObj.toString();
            // "0" writes D with the closer and alertDate. "1" writes C and clears both. Any other
            // value leaves the header as it was, but the rows are still processed.
            if ("0".equals(closeStatus)) {
                order.set("billstatus", "D");
                order.set("closer_id", closerId);
                order.set("closedate", alertDate);
            } else if ("1".equals(closeStatus)) {
                order.set("billstatus", "C");
                order.set("closer_id", 0L);
                order.set("closedate", null);
            }
            DynamicObjectCollection materialentry =
                    order.getDynamicObjectCollection("materialentry");
            if (null == materialentry) {
                continue;
            }
            for (DynamicObject entry : materialentry) {
                String poentryid = entry.getString("poentryid");
                // Row statuses share the order's map and are keyed by poentryid. For example,
                // {"closeStatus":"0","closer":"55","9001":"1"} sets the header to D while row 9001
                // gets A with its closer and date cleared.
                Object entryCloseStatusObj = imOrder.get(poentryid);
                // A missing or blank row status leaves that row untouched.
                if (StringUtils.isBlank(entryCloseStatusObj)) {
                    continue;
                }
                String entryCloseStatus = entryCloseStatusObj.toString();
                if ("0".equals(entryCloseStatus)) {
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
        if (StringUtils.isNotBlank(message)) {
            // 这里出现问题，直接抛出异常，全部回滚
            throw new KDBizException(message);
        }
        try {
            // Every loaded order is saved together, including skipped, unchanged ones. Any save
            // error is rethrown with its stack trace in the message.
            SRMStoreDataTraceHelper.saveStoreData(orders);
        } catch (Exception e) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            throw new KDBizException(MessageFormat.format(
                    ResManager.loadKDString("供应链关闭信息同步异常，异常原因：{0}", "OrderCloseService_2", "scm-pur-mservice"),
                    ExceptionUtil.getStackTrace(e)));
        }
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", ResManager.loadKDString("供应链关闭信息同步成功。",
                "OrderCloseService_7", "scm-pur-mservice"));
        response.putAll(resultMap);
        return response;
    }

    /**
     * 封装异常信息。
     */

    private CommonDtxResponse getErrorInfo(CommonDtxResponse result, String message)
    {
        // The caller's response object is filled with success=false and the message, and then
        // returned.
        log.info(message);
        result.put("success", false);
        result.put("message", message);

        return result;
    }
}
