package eltabex.io.fds;

import eltabex.PyroMod;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

/**
 * Entry to the FDS file format: the renderer for the supported FDS version.
 */
public class FDS
{
    public static FDSRenderer newRenderer(PyroMod mod, FDSRenderProps props)
    {
        return new FDS6Renderer(mod, props);
    }
}
