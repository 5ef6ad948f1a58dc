// Stand-in for the host platform: a transaction scope; the in-memory store has no transactions.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /** Marks the scope to roll back; the in-memory store keeps what was saved. */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
