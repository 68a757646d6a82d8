// Stand-in for the maker's thunderheadeng.util class UncUtil (Windows UNC share paths): on Linux there are no
// mapped drives, so a path is its own local and network form; only the path text is normalised.
package thunderheadeng.util;

import java.io.File;

public final class UncUtil {
    private UncUtil() {}

    public static String convertToLocal(String path) { return new File(path).getAbsolutePath(); }
    public static String convertToUnc(String path) { return new File(path).getAbsolutePath(); }
}
