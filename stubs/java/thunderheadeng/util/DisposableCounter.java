// Stand-in for the maker's thunderheadeng.util class DisposableCounter: counts acquire/release of a Disposable and
// disposes it (once) when the count falls to zero.
package thunderheadeng.util;

public class DisposableCounter {
    private int d_count;
    private boolean d_disposed;

    public synchronized void acquire(Disposable d) { d_count++; }

    public void release(Disposable d) {
        synchronized (this) {
            if (d_count > 0) d_count--;
            if (d_count > 0 || d_disposed) return;
            d_disposed = true;
        }
        d.dispose();
    }
}
