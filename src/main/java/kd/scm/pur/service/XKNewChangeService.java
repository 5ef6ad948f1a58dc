/*
 * Writes back confirmation status for purchase orders given by bill number. writeBackStatus
 * queries the orders and runs the "xkchangetopur" manual scene over the query rows. It then splits
 * the orders by cfmstatus and reloads them as full objects for the "orderunconfirm" and
 * "orderconfirm" scenes. executeOrderConfirmOrUnConfirm runs a scene only when verifyNeedOffset
 * finds a channel of the bills without an enabled execution scheme. It gets those channel ids from
 * getChannelIds, which reads them from each bill's first material row.
 */
package kd.scm.pur.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

public class XKNewChangeService implements IXKNewChangeService {

    private static final Log log = LogFactory.getLog(XKNewChangeService.class);

    @Override
    public void writeBackStatus(List<String> billNo) {
        try {
            Map<String, String> param = new HashMap<>(0);
            DynamicObjectCollection orders = QueryServiceHelper.query("pur_order", "id,billno,cfmstatus,materialentry.pobillid pobillid,logstatus",
                    new QFilter[] {new QFilter("billno", "in", billNo)});
            // The manual scene receives the plain query rows, before the status split below.
            ScMultiDataHandleServiceHelper.executeManualSceneHandle("xkchangetopur", orders, param);

            List<Long> confirmOrderIds = new ArrayList<>(16);
            List<Long> unConfirmOrderIds = new ArrayList<>(16);
            for (DynamicObject order : orders) {
                String cfmstatus = order.getString("cfmstatus");
                long id = order.getLong("id");
                // Orders with status "A" go to the unconfirm scene and those with "B" go to the
                // confirm scene, while any other status is left out of both.
                if ("A".equals(cfmstatus)) {
                    unConfirmOrderIds.add(id);
                } else if ("B".equals(cfmstatus)) {
                    confirmOrderIds.add(id);
                }

            }
            DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("pur_order").getDynamicObjectType();
            DynamicObject[] confirmOrderArr = BusinessDataServiceHelper.load(confirmOrderIds.toArray(), type);
            DynamicObject[] unConfirmOrderArr = BusinessDataServiceHelper.load(unConfirmOrderIds.toArray(), type);

            // Unconfirm runs before confirm, and neither returned result is inspected, so only a
            // thrown exception signals failure.
            executeOrderConfirmOrUnConfirm(unConfirmOrderArr, "orderunconfirm");
            executeOrderConfirmOrUnConfirm(confirmOrderArr, "orderconfirm");
        } catch (Exception e) {
            throw new KDBizException("Failed to reverse write the confirmation status and logistics status of the starry sky order: " + e.getMessage());
        }
    }

    /**
     * Example: bills on channels 1 and 2, with an enabled scheme only for channel 1, make
     * verifyNeedOffset true, so the scene runs. With both channels enabled, nothing runs and a
     * success result stamped with the current time is returned. An empty array yields no channels,
     * so nothing runs either.
     */
    public static ScDataHandleResult executeOrderConfirmOrUnConfirm(DynamicObject[] orderBills, String confirmScene) {
        ScDataHandleResult scDataHandleResult = null;
        if (verifyNeedOffset(confirmScene, getChannelIds(orderBills))) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle(confirmScene, orderBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    /**
     * 判断是否存在未启用该场景数据执行方案的渠道
     *
     * @param defineScene  确认和取消确认
     * @param channelIds   多渠道id 数组
     */
    private static boolean verifyNeedOffset(String defineScene, Collection<String> channelIds) {
        Map<String, Boolean> channelEnableMap = new HashMap<>(channelIds.size());
        Map<Object, DynamicObject> dataExecuteSchemeCacheMap =
                BusinessDataServiceHelper.loadFromCache("pbd_dataexecutescheme", new QFilter[] {
                        new QFilter("executescene.number", "=", defineScene).and(new QFilter("executechannel.id", "in", channelIds))});
        // Counts the distinct channels that hold an enabled scheme for the scene. Disabled schemes
        // are ignored, and several enabled schemes on one channel count once because the map is
        // keyed by channel id.
        if (!dataExecuteSchemeCacheMap.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : dataExecuteSchemeCacheMap.entrySet()) {
                DynamicObject entryValue = entry.getValue();
                String executeChannel = entryValue.getString("executechannel.id");
                boolean enable = entryValue.getBoolean("enable");
                if (enable) {
                    channelEnableMap.put(executeChannel, true);
                }
            }
        }
        // True when fewer channels are enabled than were requested, meaning at least one channel
        // lacks an enabled scheme.
        return channelEnableMap.size() < channelIds.size();
    }

    /**
     * Collects one channel id per bill. It uses the non-empty jointdatachannelid of the first
     * material row when present, and otherwise the default joint channel id.
     */
    private static Collection<String> getChannelIds(DynamicObject[] dynamicObjects) {
        // Held in a set, so bills that share a channel add it only once.
        Collection<String> jointDataChannelIds = new HashSet<>(8);
        Map<Object, Object> logMap = new HashMap<>(8);
        String defaultJointChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
        for (DynamicObject bill : dynamicObjects) {
            String jointChannelId = defaultJointChannelId;
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            // If the material row type has no jointdatachannelid property, the default channel id
            // is used for that bill.
            DynamicProperty jointChannelProperty = rows.getDynamicObjectType().getProperty("jointdatachannelid");
            if (jointChannelProperty != null) {
                try {
                    if (!rows.isEmpty()) {
                        DynamicObject row = rows.get(0);
                        Object jointChannelIdValue = jointChannelProperty.getValue(row);
                        if (jointChannelIdValue != null) {
                            if (!"".equals(jointChannelIdValue)) {
                                jointChannelId = String.valueOf(jointChannelIdValue);
                            }
                        }
                    }
                } catch (RuntimeException runtimeException) {
                    // A failure reading the value is logged per bill pk. The bill still
                    // contributes the default joint channel id.
                    logMap.put(bill.getPkValue(), runtimeException.getMessage());
                }
                jointDataChannelIds.add(jointChannelId);
            } else {
                jointDataChannelIds.add(jointChannelId);
            }
        }
        // Read failures are logged together after the loop rather than bill by bill.
        log.info("getChannelIds# logMap={}", JSON.toJSONString(logMap));
        return jointDataChannelIds;
    }
}
