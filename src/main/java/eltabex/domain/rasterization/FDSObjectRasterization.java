package eltabex.domain.rasterization;

/**
 * The rasterized form of one object; its events do not modify the model.
 */
public class FDSObjectRasterization {
}
