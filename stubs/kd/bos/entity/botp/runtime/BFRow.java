// Stand-in for the host platform: a BOTP link from a source row to a target row.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId sId;
    private final BFRowId id;

    public BFRow(BFRowId sId, BFRowId id) {
        this.sId = sId;
        this.id = id;
    }

    public BFRowId getSId() {
        return sId;
    }

    public BFRowId getId() {
        return id;
    }
}
