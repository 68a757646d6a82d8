package eltabex.mv.snappers;

/**
 * A snapper that snaps to the lines of a grid.
 */
public interface IGridSnapper extends ISnapper {
}
