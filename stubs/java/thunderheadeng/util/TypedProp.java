// Stand-in for the maker's thunderheadeng.util class TypedProp: a preference key with its typed default value.
package thunderheadeng.util;

public class TypedProp<T> {
    public final String key;
    public final T defVal;

    public TypedProp(String key, T defVal) {
        this.key = key;
        this.defVal = defVal;
    }

    @Override
    public String toString() { return key; }
}
