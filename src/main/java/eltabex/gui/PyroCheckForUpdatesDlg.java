/*
 * Checks for a newer release while the dialog is being built. The constructor reads the first line
 * at the address stored under UPDATE_URL in the preferences and compares it part by part with
 * CURRENT_VERSION. It then shows the result above a check-on-start box. Callers read isConnected,
 * isUpToDate and isCheckOnStart afterwards. A failed read leaves connected false and up-to-date
 * true, so a failure is never reported as a newer release.
 */
package eltabex.gui;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import eltabex.EltaBex;
import eltabex.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.TypedProp;

/**
 * Reads the newest release from the update address (a setting) and says whether it is newer than this one.
 */
public class PyroCheckForUpdatesDlg extends guiDialog {

    private static final long serialVersionUID = -2207411526871843140L;

    /** The address answering the newest release (its first line, e.g. "2019.1.0501"); nothing answers by default. */
    public static final TypedProp<String> UPDATE_URL = new TypedProp<>("Update.url", "http://localhost/eltabex/latest-version.txt");
    public static final String CURRENT_VERSION = "2019.1.0501";

    private final guiCheckBox d_checkOnStart = new guiCheckBox(Intl.intl("Check for updates when EltaBex starts"));
    private boolean d_connected;
    private boolean d_upToDate = true;

    /** Checks now; the result is shown by doModal. */
    public PyroCheckForUpdatesDlg(Frame owner, boolean checkOnStart) {
        super(owner, Intl.intl("Check for Updates"), OK);
        d_checkOnStart.setSelected(checkOnStart);
        String msg;
        // A null result stands for every failure in readLatest: no connection, a timeout, an empty
        // reply, or a first line that is not a dotted number.
        String latest = readLatest(EltaBex.getApp().getPrefs().getString(UPDATE_URL));
        if (latest == null) {
            msg = Intl.intl("Unable to connect to the update server.");
        } else {
            d_connected = true;
            // The build counts as up to date when the published release is not greater than it.
            // For example, a published "2.10" against "2.9" compares 10 with 9 and reports a newer
            // release.
            d_upToDate = compare(latest, CURRENT_VERSION) <= 0;
            msg = d_upToDate ? String.format(Intl.intl("EltaBex %s is up to date."), CURRENT_VERSION)
                    : String.format(Intl.intl("A newer version of EltaBex is available: %s (this version: %s)."), latest, CURRENT_VERSION);
        }
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addIdentRow(new guiLabel(msg), 0);
        gb.addIdentRow(d_checkOnStart, 0);
        gb.finalizeRows();
        pack();
        setLocationRelativeTo(owner);
    }

    private static String readLatest(String address) {
        try {
            URLConnection c = new URL(address).openConnection();
            // Both waits are capped at 5000 ms, so an unreachable server delays the constructor by
            // seconds rather than blocking it without end.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String line = r.readLine();
                // Only digits separated by dots get through, so compare can parse every part. A
                // line such as "v2.1" or "2.1-beta" counts as no answer.
                if (line == null || !line.trim().matches("\\d+(\\.\\d+)*")) return null;
                return line.trim();
            }
        } catch (Exception e) {
            System.out.println("Update check failed: " + e);
            return null;
        }
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        // Missing parts count as 0, so "3.1" and "3.1.0" are equal. The first part that differs
        // decides the result.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0, y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    public boolean isConnected() {
        return d_connected;
    }

    public boolean isUpToDate() {
        return d_upToDate;
    }

    public boolean isCheckOnStart() {
        return d_checkOnStart.isSelected();
    }
}
