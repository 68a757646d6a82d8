package eltabex.io.fds;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * Writes a model as an FDS input file.
 */
public interface FDSRenderer
{
    /** Writes the whole model to file; the CHID is made from the file name. */
    void renderFile(File file) throws IOException;

    /** @return the whole model as FDS text (record view). */
    String renderString();

    /** Writes the records of the given model objects only (databases, Copy FDS). */
    void renderObjects(Collection<?> objs, Writer out) throws IOException;
}
