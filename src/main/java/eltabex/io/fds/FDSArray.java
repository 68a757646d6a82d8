package eltabex.io.fds;

import java.util.ArrayList;

import eltabex.Intl;

/**
 * The values of one FDS field (a list or an array such as XB or IJK), converted to the field's type; asking
 * for a value the field does not have is a format error of its record.
 */
public class FDSArray<T> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;
    private final transient FDSParseRecord d_rec;
    private final String d_key;

    FDSArray(FDSParseRecord rec, String key)
    {
        d_rec = rec;
        d_key = key;
    }

    @Override
    public T get(int index)
    {
        if (index >= size())
            throw new FDSRecordFormatException(d_rec,
                String.format(Intl.intl("%1$s needs at least %2$d values."), d_key, index + 1));
        return super.get(index);
    }
}
