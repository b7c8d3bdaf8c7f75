/*
 * Stand-in for the host platform's transaction handle: close writes what was held back, unless the
 * transaction was marked for rollback, which drops it.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle {

    private final List<Runnable> writes = new ArrayList<>();

    private boolean rollback;

    void addWrite(Runnable write) {
        writes.add(write);
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        TX.closed(this);
        if (!rollback) {
            writes.forEach(Runnable::run);
        }
        writes.clear();
    }
}
