// Stand-in for the shared supply-chain library: the OM business types (system property scm.omBusinessTypeIds).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BussinessTypeUtils {

    public static List<Long> getOmBussnissTypeIds() {
        List<Long> ids = new ArrayList<>();
        for (String id : System.getProperty("scm.omBusinessTypeIds", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }

    public static boolean checkOmBussinessType(DynamicObject businessType) {
        return businessType != null && getOmBussnissTypeIds().contains(businessType.getLong("id"));
    }
}
