// Stand-in for the maker's thunderheadeng.license3 class LicensePrompt: the licence renewal reminder at start.
package thunderheadeng.license3;

import java.awt.Window;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;

public final class LicensePrompt {
    private LicensePrompt() {
    }

    /** Closes the splash; a reminder would be due for a licence running out within days, but the stand-in grants none. */
    public static void checkRenewPrompt(JFrame frame, LicenseManager lm, String product, String url, Icon icon,
                                        Action register, int days, Window splash) {
        if (splash != null)
            splash.dispose();
    }
}
