// Stand-in for the maker's thunderheadeng.gui interface Document: what Application.createDocument returns.
package thunderheadeng.gui;

public interface Document {
}
