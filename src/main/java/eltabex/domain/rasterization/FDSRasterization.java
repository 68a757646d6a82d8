package eltabex.domain.rasterization;

/**
 * The blocky (mesh-cell) form FDS gives obstructions (the rasterize feature is not rebuilt; draw props hold one).
 */
public class FDSRasterization {
}
