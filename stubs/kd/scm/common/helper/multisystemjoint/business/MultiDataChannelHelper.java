// Stand-in for the shared supply-chain library: the configured joint data channel (system property scm.jointDataChannelId).
package kd.scm.common.helper.multisystemjoint.business;

public class MultiDataChannelHelper {

    public static String getCosmicJointDataChannelId() {
        return System.getProperty("scm.jointDataChannelId");
    }
}
