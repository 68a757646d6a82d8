package eltabex.gui;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;

import javax.swing.JOptionPane;

import eltabex.Intl;

/**
 * Helpers for running FDS through mpiexec.
 */
public class MpiUtil {

    /** Prefixes of the variables an MPI launcher sets for the processes it starts. */
    private static final String[] MPI_ENV_PREFIXES = { "PMI_", "MPI_", "I_MPI_", "MPICH_", "HYDRA_", "OMPI_" };

    /**
     * Removes the MPI variables inherited from a launching MPI job, so that they do not confuse the new one.
     */
    public static void scrubEnvMpi(Map<String, String> env) {
        env.keySet().removeIf(key -> {
            for (String p : MPI_ENV_PREFIXES)
                if (key.toUpperCase().startsWith(p)) return true;
            return false;
        });
    }

    /**
     * Asks mpiexec whether its process manager service runs on this computer.
     * @return 0 if it does, else the exit code (the user has been told)
     */
    public static int testHydraServiceReady(Component parent, File mpiexec) {
        String[] res = run(mpiexec, "-checkservice");
        int code = Integer.parseInt(res[0]);
        if (code != 0) {
            JOptionPane.showMessageDialog(parent, Intl.intl("The MPI process manager service is not running on this computer.")
                    + "\n" + res[1], Intl.intl("MPI Error"), JOptionPane.ERROR_MESSAGE);
        }
        return code;
    }

    /**
     * Asks mpiexec to check that this user may start processes on the cluster.
     */
    public static boolean mpiAuth(Component parent, File mpiexec) {
        String[] res = run(mpiexec, "-validate");
        return "0".equals(res[0]) && res[1].contains("SUCCESS");
    }

    /** Runs mpiexec with the argument; returns its exit code and output. */
    private static String[] run(File mpiexec, String arg) {
        try {
            ProcessBuilder pb = new ProcessBuilder(mpiexec.getAbsolutePath(), arg).redirectErrorStream(true);
            scrubEnvMpi(pb.environment());
            Process p = pb.start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            return new String[] { Integer.toString(p.waitFor()), out.toString() };
        } catch (Exception e) {
            return new String[] { "-1", e.toString() };
        }
    }
}
