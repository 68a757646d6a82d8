// Stand-in for the maker's thunderheadeng.scene3d interface INativeDisplayProps: display props that also map materials to renderer materials.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

public interface INativeDisplayProps extends IDisplayProps {
    NativeMaterial getNativeMat(IMaterial mat);
}
