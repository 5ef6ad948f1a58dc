// Stand-in for the shared supply-chain library: hands a scene's rows to the remote system, which is not here.
package kd.scm.common.helper.multisystemjoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ScMultiDataHandleServiceHelper {

    private static final Log log = LogFactory.getLog(ScMultiDataHandleServiceHelper.class);

    public static void executeManualSceneHandle(String scene, DynamicObjectCollection rows, Map<String, String> param) {
        log.info("manual scene {} handed on {} rows: {} {}", scene, rows.size(), rows, param);
    }
}
