// Stand-in for the maker's thunderheadeng.util class theTimer: measures elapsed time from its creation.
package thunderheadeng.util;

public class theTimer {
    private final long d_start = System.nanoTime();

    /** @return the seconds elapsed since creation. */
    public double curr() { return (System.nanoTime() - d_start) * 1e-9; }
}
