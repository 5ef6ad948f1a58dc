// Stand-in for the shared supply-chain library: which outside systems are configured.
package kd.scm.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.business.MultiDataChannelHelper;

public class ApiConfigUtil {

    /** The external ERP: system property scm.erpConfig. */
    public static boolean hasEASConfig() {
        return Boolean.getBoolean("scm.erpConfig");
    }

    public static boolean hasCQScmConfig() {
        return StringUtils.isNotBlank(MultiDataChannelHelper.getCosmicJointDataChannelId());
    }
}
