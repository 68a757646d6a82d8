package eltabex.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The object stream an EltaBex model file (.psm) is written with
 * (EltaBex.writeModel: PyroMod.saveModel followed by the view settings).
 */
public class EltaBexObjectOutputStream extends ObjectOutputStream {

   public EltaBexObjectOutputStream(OutputStream out) throws IOException {
      super(out);
   }
}
