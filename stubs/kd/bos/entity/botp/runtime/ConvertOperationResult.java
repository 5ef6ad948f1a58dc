// Stand-in for the host platform: the outcome of a BOTP push, holding the unsaved target bills.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets;
    private final String message;

    public ConvertOperationResult(List<DynamicObject> targets, String message) {
        this.targets = targets;
        this.message = message;
    }

    public boolean isSuccess() {
        return message == null;
    }

    public String getMessage() {
        return message;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return targets;
    }
}
