// Stand-in for the maker's thunderheadeng.scene3d interface ISceneRenderOptions: typed options the scene is drawn (and picked) with.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.TypedProp;

public interface ISceneRenderOptions {
    TypedProp<Boolean> DRAW_WIREFRAME = new TypedProp<>("drawWireframe", false);

    <T> T get(TypedProp<T> opt);
}
