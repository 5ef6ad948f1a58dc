// Stand-in for the shared supply-chain library: the outcome of a data handling scene.
package kd.scm.common.helper.scdatahandle;

import java.util.Date;

public class ScDataHandleResult {

    private boolean success;
    private Date startTime;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
