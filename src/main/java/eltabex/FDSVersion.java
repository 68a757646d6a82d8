/*
 * Represents an FDS version as three integers and obtains one either by parsing text or by running
 * an FDS executable and searching its output. detectCompability starts the program with no input
 * file, drains its merged output on a separate thread and waits up to the timeout. It then matches
 * the first version-looking text, such as FDS 6.7.1 or FDS6.7. A missing patch number becomes 0 in
 * both paths, so 6.7 equals 6.7.0.
 */
package eltabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// FDSVersion
// an FDS version (major.minor.patch); detects the version an FDS executable prints
public final class FDSVersion {

   /**
    * Accepts an optional space, underscore or hyphen after FDS, and an optional patch part; group
    * 3 is null when the patch is absent.
    */
   private static final Pattern FDS_PATTERN =
      Pattern.compile ("FDS[ _-]?(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

   private final int d_major, d_minor, d_patch;

   public FDSVersion (int major, int minor, int patch) {
      d_major = major;
      d_minor = minor;
      d_patch = patch;
   }

   // parse(str)
   // reads "6.7.1" (or "6.7"); throws IllegalArgumentException if it is no version
   public static FDSVersion parse (String str) {
      String[] parts = str.trim().split ("\\.");
      if (parts.length < 2 || parts.length > 3)
         throw new IllegalArgumentException ("Not an FDS version: " + str);
      return new FDSVersion (Integer.parseInt (parts[0]), Integer.parseInt (parts[1]),
                             parts.length == 3 ? Integer.parseInt (parts[2]) : 0);
   }

   // the versions EltaBex can write input files for
   public static FDSVersion[] getSupported() {
      return new FDSVersion[] { Version.FDS_DESIGN };
   }

   // detectCompability(exe, timeout)
   // runs the FDS executable without an input file and reads the version it prints
   public static FDSVersion detectCompability (File exe, long timeoutMillis) throws IOException {
      if (! exe.isFile())
         throw new IOException (Intl.intl ("File not found") + ": " + exe);
      ProcessBuilder pb = new ProcessBuilder (exe.getAbsolutePath());
      pb.redirectErrorStream (true);
      pb.directory (exe.getAbsoluteFile().getParentFile());
      Process p = pb.start();
      // Closing the process's input gives it end-of-input at once, rather than leaving a read
      // blocked.
      p.getOutputStream().close();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Output is read on its own thread, so a full pipe cannot stall the process while this
      // thread waits for it to end.
      Thread reader = new Thread (() -> {
         try (InputStream in = p.getInputStream()) {
            in.transferTo (out);
         }
         catch (IOException e) {
            // process ended or was killed
         }
      });
      reader.start();
      try {
         if (! p.waitFor (timeoutMillis, TimeUnit.MILLISECONDS))
            p.destroyForcibly();
         // The reader gets a timeout of its own, so the worst total wait is about twice
         // timeoutMillis.
         reader.join (timeoutMillis);
      }
      catch (InterruptedException e) {
         p.destroyForcibly();
         Thread.currentThread().interrupt();
      }
      Matcher m = FDS_PATTERN.matcher (out.toString());
      if (! m.find())
         throw new IOException (Intl.intl ("No FDS version found in the output of") + " " + exe);
      return new FDSVersion (Integer.parseInt (m.group (1)), Integer.parseInt (m.group (2)),
                             m.group (3) == null ? 0 : Integer.parseInt (m.group (3)));
   }

   @Override
   public boolean equals (Object o) {
      if (! (o instanceof FDSVersion))
         return false;
      FDSVersion v = (FDSVersion)o;
      return v.d_major == d_major && v.d_minor == d_minor && v.d_patch == d_patch;
   }

   @Override
   public int hashCode() {
      // For example, 6.7.1 gives 60701; equal versions always give equal codes, as equals
      // requires.
      return (d_major * 100 + d_minor) * 100 + d_patch;
   }

   @Override
   public String toString() {
      return d_major + "." + d_minor + "." + d_patch;
   }
}
