// Stand-in for the maker's thunderheadeng.geometry framework interface IHandle: marks a manipulator handle shown in the view.
package thunderheadeng.geometry.manip;

public interface IHandle {
}
