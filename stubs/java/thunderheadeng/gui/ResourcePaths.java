// Stand-in for the maker's thunderheadeng.gui class ResourcePaths: folders (relative to the install folder) in
// which resource files such as manuals are looked up.
package thunderheadeng.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourcePaths {
    private final Application d_app;
    private final List<String> d_dirs = new ArrayList<>();

    public ResourcePaths(Application app, String... dirs) {
        d_app = app;
        d_dirs.addAll(Arrays.asList(dirs.length == 0 ? new String[] {""} : dirs));
    }

    public void addDir(String dir) { d_dirs.add(dir); }

    /** @return the path of the first folder holding name, else its path in the first folder. */
    public String get(String name) {
        String first = null;
        for (String d : d_dirs) {
            File f = new File(new File(d_app.getInstallDir(), d), name);
            if (f.exists())
                return f.getAbsolutePath();
            if (first == null)
                first = f.getAbsolutePath();
        }
        return first;
    }
}
