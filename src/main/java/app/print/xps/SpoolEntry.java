package app.print.xps;

import java.io.File;
import java.io.OutputStream;

/**
 * An open spool file.
 */
final class SpoolEntry
{
	final XpsPrinterDevice owner;

	SpoolEntry(XpsPrinterDevice owner, File file, OutputStream out)
	{
		this.owner = owner;
		this.file = file;
		this.stream = out;
	}

	File file;
	OutputStream stream;

	/**
	 * The document its device described when the spool opened, or null if none is registered.
	 */
	DocumentInfo doc;

	/**
	 * Set if the client has written data to this file.
	 */
	public boolean written;
}
