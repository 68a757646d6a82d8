// Stand-in for the maker's thunderheadeng.gui interface MRUListener: told when a recent-file menu item is chosen.
package thunderheadeng.gui;

public interface MRUListener {
    /** @return whether the file could be used (false removes it from the list). */
    boolean itemSelected(int index, String name);
}
