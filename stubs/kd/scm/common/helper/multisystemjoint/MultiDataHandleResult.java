// Stand-in for the shared supply-chain library: what the joint framework hands to a plug-in's callBack.
package kd.scm.common.helper.multisystemjoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class MultiDataHandleResult {

    private boolean success;
    private String message;
    private List<DynamicObject> dynamicObjects;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The rows the joint call handled. */
    public List<DynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(List<DynamicObject> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    @Override
    public String toString() {
        return "success=" + success + ", message=" + message + ", rows=" + dynamicObjects;
    }
}
