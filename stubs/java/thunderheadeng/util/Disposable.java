// Stand-in for the maker's thunderheadeng.util interface Disposable: a reference-counted object, disposed when
// its last holder releases it.
package thunderheadeng.util;

public interface Disposable {
    void acquire();
    void release();
    void dispose();
}
