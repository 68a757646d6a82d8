// Stand-in for the maker's thunderheadeng.scene3d class DefNativeDisplayProps: keeps a renderer material per registered material.
package thunderheadeng.scene3d.nativebuffered;

import java.util.IdentityHashMap;
import java.util.Map;

import thunderheadeng.scene3d.geom.IMaterial;

public class DefNativeDisplayProps implements INativeDisplayProps {
    private final Map<IMaterial, NativeMaterial> d_mats = new IdentityHashMap<>();

    public void registerMat(IMaterial mat) {
        d_mats.put(mat, new NativeMaterial(mat));
    }

    public void removeMat(IMaterial mat) {
        d_mats.remove(mat);
    }

    public void updateMat(IMaterial mat) {
        if (d_mats.containsKey(mat))
            registerMat(mat);
    }

    @Override
    public NativeMaterial getNativeMat(IMaterial mat) {
        return d_mats.get(mat);
    }

    @Override
    public double getCurveError() {
        return 0.01;
    }

    @Override
    public double getFaceError() {
        return 0.1;
    }
}
