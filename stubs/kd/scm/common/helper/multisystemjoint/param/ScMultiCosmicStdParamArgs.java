// Stand-in for the shared supply-chain library: a joint call to another app's micro-service.
package kd.scm.common.helper.multisystemjoint.param;

import java.util.Map;

import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;

public class ScMultiCosmicStdParamArgs extends ScMultiParamArgs {

    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    private MServiceParamType paramType;
    private Map<String, Object> paramMap;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public MServiceParamType getParamType() {
        return paramType;
    }

    public void setParamType(MServiceParamType paramType) {
        this.paramType = paramType;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    @Override
    public String toString() {
        return cloudId + "/" + appId + "/" + serviceName + "." + methodName + "(" + paramType + ") " + paramMap;
    }
}
