package eltabex;

// Version
// the FDS version EltaBex is designed for
public final class Version {

   public static final FDSVersion FDS_DESIGN = new FDSVersion (6, 7, 1);

   private Version() {
   }
}
