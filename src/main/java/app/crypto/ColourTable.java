package app.crypto;

/** A Cache Color Table entry (MS-RDPEGDI 2.2.2.2.1.2.4) as 0xRRGGBB colours. */
public final class ColourTable {
	private final int[] colours;

	public ColourTable(int[] colours) {
		this.colours = colours;
	}
}
