/*
 * Plain holder pairing a compression type and its data bytes with a long timestamp.
 */
package rdp.model;

public final class CompressedBlock {
   public int compressionType;
   public byte[] data;
   public long timestamp;
}
