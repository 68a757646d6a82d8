package eltabex.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of an FDS record kept as written (key to value text), in their order.
 */
public final class CustomFDSProps implements Serializable {
   private static final long serialVersionUID = 1L;

   public static final CustomFDSProps EMPTY = new CustomFDSProps(Collections.emptyMap());

   private final Map<String,String> d_props;

   public CustomFDSProps(Map<String,String> props) {
      d_props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
   }

   public Map<String,String> getProps() {
      return d_props;
   }

   public boolean isEmpty() {
      return d_props.isEmpty();
   }

   private Object readResolve() {
      return d_props.isEmpty() ? EMPTY : this;
   }
}
