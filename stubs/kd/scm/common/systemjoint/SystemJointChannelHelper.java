// Stand-in for the shared supply-chain library: the default joint channel (system property scm.defaultJointChannelId).
package kd.scm.common.systemjoint;

public class SystemJointChannelHelper {

    public static String getDefaultJointChannelId() {
        return System.getProperty("scm.defaultJointChannelId");
    }
}
