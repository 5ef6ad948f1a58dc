// Stand-in for the host platform: a transaction scope; the in-memory store has no transactions.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
