// Stand-in for the maker's thunderheadeng.scene3d interface IDisplayable: one thing the renderer draws (the stand-in outlines its bounds).
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;

public interface IDisplayable {
    boolean isVisible();

    void setVisible(boolean visible);

    boolean isSelected();

    void setSelected(boolean selected);

    /** World bounds of what is drawn; null or empty when nothing. */
    AABox getBounds();
}
