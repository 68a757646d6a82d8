// Stand-in for the maker's thunderheadeng.gui class OutputLog: copies everything written to System.out/err into a
// log file (logFile) while the program runs.
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public final class OutputLog {
    public static File logFile;
    private static PrintStream s_out, s_err;
    private static OutputStream s_file;

    private OutputLog() {
    }

    public static synchronized void begin(String appName) {
        if (s_file != null)
            return;
        logFile = new File(System.getProperty("java.io.tmpdir"), appName + "_" + System.getProperty("user.name") + ".log");
        try {
            s_file = new FileOutputStream(logFile);
        } catch (IOException e) {
            System.err.println("Unable to open output log " + logFile + ": " + e);
            return;
        }
        s_out = System.out;
        s_err = System.err;
        System.setOut(new PrintStream(new Tee(s_out), true));
        System.setErr(new PrintStream(new Tee(s_err), true));
    }

    public static synchronized void end() {
        if (s_file == null)
            return;
        System.setOut(s_out);
        System.setErr(s_err);
        try {
            s_file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        s_file = null;
    }

    private static final class Tee extends OutputStream {
        private final OutputStream d_con;

        Tee(OutputStream con) { d_con = con; }

        @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            d_con.write(b, off, len);
            synchronized (OutputLog.class) {
                if (s_file != null)
                    s_file.write(b, off, len);
            }
        }

        @Override public void flush() throws IOException {
            d_con.flush();
            synchronized (OutputLog.class) {
                if (s_file != null)
                    s_file.flush();
            }
        }
    }
}
