// Stand-in for the maker's thunderheadeng.io class CopyFile: copies a file, replacing the target.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class CopyFile {
    private CopyFile() {}

    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
