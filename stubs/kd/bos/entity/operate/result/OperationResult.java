// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(String message) {
        errors.add(message);
    }

    public String getMessage() {
        return String.join("; ", errors);
    }
}
