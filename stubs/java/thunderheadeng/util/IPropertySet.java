// Stand-in for the maker's thunderheadeng.util interface IPropertySet: a set of typed properties.
package thunderheadeng.util;

public interface IPropertySet {
    /** @return the stored value, or the property's default when none is stored. */
    <T> T get(TypedProp<T> prop);
    boolean isDefined(TypedProp<?> prop);
    <T> void set(TypedProp<T> prop, T val);
}
