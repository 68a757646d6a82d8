// Stand-in for the maker's thunderheadeng.util class TeciProps: a Properties store of preferences, read and
// written as typed values (TypedProp) that are parsed from and formatted to their text form.
package thunderheadeng.util;

import java.util.Properties;

public class TeciProps extends Properties implements IPropertySet {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    public <T> T get(TypedProp<T> prop) {
        Object v = get(prop.key);
        if (v == null)
            return prop.defVal;
        if (prop.defVal == null || prop.defVal.getClass().isInstance(v))
            return (T) v;
        try {
            return (T) parse(v.toString().trim(), prop.defVal.getClass());
        } catch (RuntimeException e) {
            return prop.defVal;
        }
    }

    private static Object parse(String s, Class<?> c) {
        if (c == Boolean.class) {
            if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
                throw new IllegalArgumentException(s);
            return Boolean.valueOf(s);
        }
        if (c == Integer.class) return Integer.valueOf(s);
        if (c == Double.class) return Double.valueOf(s);
        if (c == Float.class) return Float.valueOf(s);
        if (c == String.class) return s;
        throw new IllegalArgumentException(s);
    }

    public boolean isDefined(TypedProp<?> prop) { return containsKey(prop.key); }

    public <T> void set(TypedProp<T> prop, T val) {
        if (val == null) remove(prop.key);
        else put(prop.key, val.toString());
    }

    public void set(String key, String val) {
        if (val == null) remove(key);
        else put(key, val);
    }

    public void set(String key, int val) { put(key, Integer.toString(val)); }

    public String getString(TypedProp<String> p) { return get(p); }
    public int getInt(TypedProp<Integer> p) { return get(p); }
    public double getDouble(TypedProp<Double> p) { return get(p); }
    public float getFloat(TypedProp<Float> p) { return get(p); }
    public boolean getBoolean(TypedProp<Boolean> p) { return get(p); }

    public String getString(String key, String def) { return get(new TypedProp<>(key, def)); }
    public int getInt(String key, int def) { return get(new TypedProp<>(key, def)); }
}
