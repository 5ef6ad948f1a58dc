// Stand-in for the host platform: one end of a BOTP link.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long entryId;

    public BFRowId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
