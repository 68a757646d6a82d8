// Stand-in for the maker's thunderheadeng.util class TaskManager: runs tasks and keeps the undo/redo history of the
// undoable ones; listeners hear of every change of the history.
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TaskManager {
    private record Entry(Task task, String desc) {}

    private final Deque<Entry> d_undo = new ArrayDeque<>();
    private final Deque<Entry> d_redo = new ArrayDeque<>();
    private final List<ChangeListener> d_listeners = new CopyOnWriteArrayList<>();

    /**
     * Runs the task now; a successful undoable task goes on the undo history (the redo history is dropped), a
     * successful other task clears the history.
     * @param steps the task's estimated amount of work (not used by this stand-in)
     * @return whether the task succeeded
     */
    public boolean exec(Task task, String desc, int steps) {
        boolean ok;
        try {
            ok = task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        task.setSuccess(ok);
        if (ok) {
            d_redo.clear();
            if (task.isUndoable()) d_undo.push(new Entry(task, desc));
            else d_undo.clear();
            fireChanged();
        }
        return ok;
    }

    public boolean canUndo() { return !d_undo.isEmpty(); }
    public boolean canRedo() { return !d_redo.isEmpty(); }
    public String getUndoDescription() { return canUndo() ? d_undo.peek().desc() : null; }
    public String getRedoDescription() { return canRedo() ? d_redo.peek().desc() : null; }

    public void undo() {
        if (!canUndo()) return;
        Entry e = d_undo.pop();
        e.task().undo();
        d_redo.push(e);
        fireChanged();
    }

    public void redo() {
        if (!canRedo()) return;
        Entry e = d_redo.pop();
        try {
            e.task().redo();
            d_undo.push(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        fireChanged();
    }

    public void clear() {
        d_undo.clear();
        d_redo.clear();
        fireChanged();
    }

    public void addChangeListener(ChangeListener l) { d_listeners.add(l); }

    private void fireChanged() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : d_listeners) l.stateChanged(evt);
    }
}
