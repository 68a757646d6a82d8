// Stand-in for the maker's thunderheadeng.geometry framework interface ITest: a search region tested against a bounds object.
package thunderheadeng.geometry.search;

@FunctionalInterface
public interface ITest<T> {
    Containment test(T bounds);
}
