// Stand-in for the shared supply-chain library: the base of a joint-parameter plug-in.
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * The joint framework sets the bill entity and the fields its joint scheme selects, then calls
 * getDynamicObjects, assembleJointParam and, after the remote call, callBack.
 */
public abstract class AbstractCustomParamPlugin {

    private static final Log log = LogFactory.getLog(AbstractCustomParamPlugin.class);

    private String entityNumber;

    private String selectFields;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The fields the joint scheme selects, e.g. "businesstype,materialentry.poentryid poentryid". */
    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    /** The selected fields of the bills, one row per entry row, aliases as keys; whole bills when none are set. */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        if (selectFields != null && !selectFields.isEmpty()) {
            return QueryServiceHelper.query(entityNumber, selectFields, new QFilter[] {new QFilter("id", "in", pkIds)});
        }
        return Arrays.asList(BusinessDataServiceHelper.load(pkIds,
                BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType()));
    }

    /** Queries the getProperty() fields of the bills, one row per distinct getGroupKeys() values. */
    protected List<DynamicObject> queryDynamicObjects(Long[] pkIds) {
        List<DynamicObject> rows = QueryServiceHelper.query(entityNumber, String.join(",", getProperty()),
                new QFilter[] {new QFilter("id", "in", pkIds)});
        if (getGroupKeys().isEmpty()) {
            return rows;
        }
        Map<List<Object>, DynamicObject> distinct = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String groupKey : getGroupKeys()) {
                key.add(row.get(groupKey));
            }
            distinct.putIfAbsent(key, row);
        }
        return new ArrayList<>(distinct.values());
    }

    protected Collection<String> getProperty() {
        return Collections.singleton("id");
    }

    protected Set<String> getGroupKeys() {
        return Collections.emptySet();
    }

    public abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects);

    public void callBack(MultiDataHandleResult result) {
        log.info("{} callBack: {}", getClass().getSimpleName(), result);
    }
}
