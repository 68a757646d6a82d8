// Stand-in for the maker's thunderheadeng.gui interface Modifiable: something that tracks unsaved changes.
package thunderheadeng.gui;

public interface Modifiable {
    boolean isModified();

    void setModified(boolean modified);
}
