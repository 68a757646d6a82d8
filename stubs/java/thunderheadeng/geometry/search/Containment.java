// Stand-in for the maker's thunderheadeng.geometry framework enum Containment: how a searched region holds a bounding box.
package thunderheadeng.geometry.search;

public enum Containment {
    OUTSIDE, INTERSECTS, INSIDE
}
