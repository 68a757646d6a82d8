// Stand-in for the maker's thunderheadeng.util class Win32Native (Win32 calls): on Linux any process may raise its
// window, so allowing another process to take the foreground needs no call.
package thunderheadeng.util;

public final class Win32Native {
    private Win32Native() {}

    public static void allowSetForegroundWindow(int pid) {}
}
