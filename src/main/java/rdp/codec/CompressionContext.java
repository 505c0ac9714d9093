package rdp.codec;

/** Bulk decompression (MPPC) state of a connection; the RDP core keeps it here. */
public class CompressionContext {
}
