// Stand-in for the maker's thunderheadeng.geometry framework interface IResult: receives each object a search finds.
package thunderheadeng.geometry.search;

@FunctionalInterface
public interface IResult<T> {
    void mark(T obj, Containment ctmt);
}
