package eltabex.io;

import java.io.File;

public class IOUtil
{
    /**
     * @return the files of folder; empty (never null) if folder is no readable folder.
     */
    public static File[] listFiles(File folder)
    {
        File[] files = folder == null ? null : folder.listFiles();
        return files == null ? new File[0] : files;
    }
}
