// Stand-in for the maker's thunderheadeng.license3 licence manager: the licence service of this rebuild ALWAYS
// refuses: no licence is found, none is authorized, none can be activated.
package thunderheadeng.license3;

import java.io.File;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public abstract class LicenseManager {
    private final String d_product;
    private String d_location = "";

    protected LicenseManager(String product) { d_product = product; }

    /** Looks for a licence in the folder / on the server the preferences name; @return false: none is granted. */
    public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp) {
        String server = prefs.getString(serverProp);
        d_location = server != null && !server.isEmpty() ? "@" + server
                                                        : new File(prefs.getString(dirProp), d_product + ".lic").getPath();
        System.out.println("Licence service stand-in: no licence for " + d_product + " (" + d_location + ")");
        return false;
    }

    public boolean inQueue() { return false; }

    public boolean isAuthorized() { return false; }

    public void closeLM() {
    }

    public String getDescription() { return "Unlicensed (the licence service is a stand-in that grants no licence)."; }

    /** @return the licence file(s) looked at, separated by ';', or port@server for a floating licence. */
    public String getLicenseLocation() { return d_location; }
}
