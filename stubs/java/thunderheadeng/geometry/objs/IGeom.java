// Stand-in for the maker's thunderheadeng.geometry framework interface IGeom: an immutable shape in local coordinates.
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.AABox;

public interface IGeom {
    AABox getBounds();

    /** The surface as a triangle mesh. */
    Mesh getMesh();

    IDOF getDOF();
}
