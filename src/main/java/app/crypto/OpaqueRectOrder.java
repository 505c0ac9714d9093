package app.crypto;

/** OpaqueRect order (MS-RDPEGDI 2.2.2.2.1.1.2.5): a rectangle filled with colour. */
public final class OpaqueRectOrder extends DstBltOrder {
	public int colour;
}
