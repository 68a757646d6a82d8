package eltabex;

// Intl
// looks up the text a user reads; no translations exist, so the text is its own translation
public final class Intl {

   private Intl() {
   }

   public static String intl (String text) {
      return text;
   }
}
