/*
 * Abstract destination for byte-array slices; writing may throw IOException.
 */
package rdp.model;

import java.io.IOException;

public abstract class ByteSink {
   public abstract void write(byte[] data, int offset, int length) throws IOException;
}
