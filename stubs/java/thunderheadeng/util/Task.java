// Stand-in for the maker's thunderheadeng.util class Task: a unit of work run by a TaskManager; it records whether
// it succeeded and, when undoable, can be undone and redone.
package thunderheadeng.util;

public abstract class Task {
    private boolean d_success;

    /** Does the work. @return true on success. */
    protected abstract boolean execute() throws Exception;

    /** Undoable tasks are kept in the TaskManager's history; a successful other task clears the history. */
    public boolean isUndoable() { return false; }
    public void undo() {}
    public void redo() throws Exception { execute(); }

    void setSuccess(boolean success) { d_success = success; }
    public boolean success() { return d_success; }
    public boolean getSuccess() { return d_success; }
}
