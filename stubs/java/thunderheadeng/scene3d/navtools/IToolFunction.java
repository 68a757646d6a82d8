// Stand-in for the maker's thunderheadeng.scene3d interface IToolFunction: what a view tool does with a click on the view.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

public interface IToolFunction<T> {
    /** @param picked the object under the cursor, null when none */
    void clicked(T tool, Object picked, MouseEvent e);
}
