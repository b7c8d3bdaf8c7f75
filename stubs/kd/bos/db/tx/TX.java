/*
 * Stand-in for the host platform's transactions. A transaction opened by requiresNew holds back
 * the writes made while it is open, and its handle writes them at close.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN_HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN_HANDLES.get().push(handle);
        return handle;
    }

    /**
     * Runs the write at the close of the innermost open transaction, or now when none is open.
     */
    public static void write(Runnable write) {
        TXHandle handle = OPEN_HANDLES.get().peek();
        if (handle == null) {
            write.run();
        } else {
            handle.addWrite(write);
        }
    }

    static void closed(TXHandle handle) {
        OPEN_HANDLES.get().remove(handle);
    }
}
