/* Stand-in for the host platform's transaction handle: see TX. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX.Scope scope;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Scope scope, boolean owner) {
        this.scope = scope;
        this.owner = owner;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.end(scope);
        }
    }
}
