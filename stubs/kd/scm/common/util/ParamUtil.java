// Stand-in for the shared supply-chain library: app parameters, read from the system property <appId>.<key>.
package kd.scm.common.util;

public class ParamUtil {

    public static Object getParamObj(String appId, String key) {
        return System.getProperty(appId + "." + key);
    }
}
