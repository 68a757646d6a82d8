// Stand-in for the maker's thunderheadeng.gui class CrashCatcher: installs the default uncaught-exception handler
// that hands crashes (also those on the event thread) to the application's handler.
package thunderheadeng.gui;

import java.util.concurrent.atomic.AtomicInteger;

public final class CrashCatcher {
    public interface Handler {
        void handleCrash(String app, String version, Thread t, Throwable e);
    }

    private CrashCatcher() {
    }

    /** @param maxReports how many crashes are handed to the handler; later ones are only printed. */
    public static void install(String app, String version, Handler handler, int maxReports) {
        AtomicInteger count = new AtomicInteger();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            if (count.incrementAndGet() <= maxReports)
                handler.handleCrash(app, version, t, e);
        });
    }
}
