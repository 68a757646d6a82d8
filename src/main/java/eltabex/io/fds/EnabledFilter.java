package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/**
 * Accepts the model objects that are enabled, i.e. written to the FDS file.
 */
public class EnabledFilter implements Predicate<Object>
{
    @Override
    public boolean test(Object obj)
    {
        return obj instanceof IPyroObject && ((IPyroObject)obj).isEnabled();
    }
}
