package eltabex.io.fds;

import eltabex.Intl;

/**
 * An FDS record that cannot be read; the message names the record and its line.
 */
public class FDSRecordFormatException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    private final FDSParseRecord d_rec;

    public FDSRecordFormatException(FDSParseRecord rec, String message)
    {
        super(String.format(Intl.intl("Record &%1$s (line %2$d): %3$s"), rec.getType(), rec.getLine(), message));
        d_rec = rec;
    }

    public FDSParseRecord getRecord()
    {
        return d_rec;
    }
}
