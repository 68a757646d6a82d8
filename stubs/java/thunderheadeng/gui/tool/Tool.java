// Stand-in for the maker's thunderheadeng.gui.tool class Tool: the base of the interactive tools of a view.
package thunderheadeng.gui.tool;

public class Tool {
}
