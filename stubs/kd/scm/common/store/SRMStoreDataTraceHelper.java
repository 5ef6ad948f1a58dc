// Stand-in for the shared supply-chain library: saves bills into the store and logs what was saved.
package kd.scm.common.store;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.MemoryStore;

public class SRMStoreDataTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    public static DynamicObject[] saveStoreData(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            MemoryStore.save(bill);
        }
        log.info("saved {}: {}", bills.length == 0 ? "" : bills[0].getDynamicObjectType().getName(),
                Arrays.toString(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray()));
        return bills;
    }
}
