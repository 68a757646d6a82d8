// Stand-in for the maker's thunderheadeng.gui class guiExceptionError: an error to report that wraps an exception.
package thunderheadeng.gui;

public class guiExceptionError {
    private final Throwable d_ex;

    public guiExceptionError(Throwable ex) { d_ex = ex; }

    public String getMessage() {
        return d_ex.getClass().getSimpleName() + (d_ex.getMessage() == null ? "" : ": " + d_ex.getLocalizedMessage());
    }
}
