// Stand-in for the maker's thunderheadeng.scene3d class NativeMaterial: the renderer's record of a registered material.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IMaterial;

public class NativeMaterial {
    public final IMaterial material;

    public NativeMaterial(IMaterial material) {
        this.material = material;
    }
}
