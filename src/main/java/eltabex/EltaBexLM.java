package eltabex;

import thunderheadeng.license3.LicenseManager;

// EltaBexLM
// the licence manager of EltaBex over the licence service (which refuses every licence)
public final class EltaBexLM extends LicenseManager {

   private static EltaBexLM s_instance;

   private EltaBexLM() {
      super ("eltabex");
   }

   public static synchronized EltaBexLM getInstance() {
      if (s_instance == null)
         s_instance = new EltaBexLM();
      return s_instance;
   }
}
