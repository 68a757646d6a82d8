/*
 * Holds a model's run-wide settings: case ID and title, a start and stop time kept in seconds,
 * OpenMP settings, and custom FDS props keyed by record type. The Time and OpenMp objects are
 * created once per instance and changed in place through their getters, never replaced. Props are
 * stored for any record type given, while getCustomFDSTypes reports only HEAD and TIME.
 */
package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Simulation parameters of the model: HEAD (CHID, TITLE), TIME (start and end)
 * and the OpenMP settings of the runs.
 */
public class SimParams implements Serializable, ICustomFDSPropsContainer {
   private static final long serialVersionUID = 1L;

   private String d_chid, d_title;
   private final Time d_time = new Time();
   private final OpenMp d_openMp = new OpenMp();
   /**
    * Keeps insertion order; a type with no entry reads back as CustomFDSProps.EMPTY rather than
    * null.
    */
   private final Map<String,CustomFDSProps> d_custom = new LinkedHashMap<>();

   public String getCHID() { return d_chid; }

   public void setCHID(String chid) { d_chid = chid; }

   public String getTitle() { return d_title; }

   public void setTitle(String title) { d_title = title; }

   public Time getTime() { return d_time; }

   public OpenMp getOpenMp() { return d_openMp; }

   /**
    * Appends to the caller's collection and leaves its existing entries in place.
    */
   public void getCustomFDSTypes(Collection<String> recTypes) {
      recTypes.add("HEAD");
      recTypes.add("TIME");
   }

   public void setCustomFDSProps(String recType, CustomFDSProps props) {
      // Replaces any props already held for the type; a null stored here comes back as null,
      // because getOrDefault only substitutes EMPTY for a missing key.
      d_custom.put(recType, props);
   }

   public CustomFDSProps getCustomFDSProps(String recType) {
      return d_custom.getOrDefault(recType, CustomFDSProps.EMPTY);
   }

   /** Start and end of the simulated time (TIME T_BEGIN, T_END); null = not set. */
   public static class Time implements Serializable {
      private static final long serialVersionUID = 1L;
      /**
       * Boxed so that null means not set; a time set in minutes is stored converted, e.g. 2 min
       * becomes 120.0, and getters rebuild it in seconds.
       */
      private Double d_start, d_stop; // seconds

      public UnitDouble getStartTime() { return toUD(d_start); }

      public void setStartTime(UnitDouble t) { d_start = toSec(t); }

      public UnitDouble getStopTime() { return toUD(d_stop); }

      public void setStopTime(UnitDouble t) { d_stop = toSec(t); }

      private static UnitDouble toUD(Double s) {
         return s == null ? null : new UnitDouble(s, SI.SECOND);
      }

      private static Double toSec(UnitDouble t) {
         return t == null ? null : t.getValue(SI.SECOND);
      }
   }

   /** OpenMP settings passed to FDS runs as environment; each applies only when its flag is set. */
   public static class OpenMp implements Serializable {
      private static final long serialVersionUID = 1L;
      private boolean d_threadsFlag, d_threadsMPIFlag, d_stackFlag;
      /**
       * Initial values; each flag starts false.
       */
      private String d_threads = "1", d_threadsMPI = "1", d_stack = "16M";

      public boolean getOmpNumThreadsFlag() { return d_threadsFlag; }
      public void setOmpNumThreadsFlag(boolean f) { d_threadsFlag = f; }
      public String getOmpNumThreads() { return d_threads; }
      public void setOmpNumThreads(String n) { d_threads = n; }
      public boolean getOmpNumThreadsMPIFlag() { return d_threadsMPIFlag; }
      public void setOmpNumThreadsMPIFlag(boolean f) { d_threadsMPIFlag = f; }
      public String getOmpNumThreadsMPI() { return d_threadsMPI; }
      public void setOmpNumThreadsMPI(String n) { d_threadsMPI = n; }
      public boolean getOmpStacksizeFlag() { return d_stackFlag; }
      public void setOmpStacksizeFlag(boolean f) { d_stackFlag = f; }
      public String getOmpStacksize() { return d_stack; }
      public void setOmpStacksize(String s) { d_stack = s; }
   }
}
