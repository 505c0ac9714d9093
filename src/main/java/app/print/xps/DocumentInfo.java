/*
 * Holds a print document's name, title, flags and optional extra bytes, and serializes them as a
 * little-endian record. The record is the flags, 8 reserved bytes and three byte counts, then both
 * strings as null-terminated UTF-16, then the extra bytes. getSize follows the same layout, so the
 * buffer is sized exactly. markDirty sets flag bit 0x10.
 */
package app.print.xps;

import app.fs.local.DriveRedirection;
import app.io.LittleEndianBuffer;

public final class DocumentInfo extends DriveRedirection
{
	private String docName, title;
	private byte[] extraData;
	private int flags;
	private boolean dirty;

	public final String getDocName() { return docName; }
	public final String getTitle() { return title; }
	public final void markDirty()
	{
		dirty = true;
		if (dirty)
			flags |= 0x10;
	}

	public final boolean isDirty() { return dirty; }

	@Override
	public final byte[] serialize()
	{
		LittleEndianBuffer buf = new LittleEndianBuffer(getSize());
		buf.writeInt(flags);
		buf.skip(8); // Reserved
		buf.writeInt((docName.length() + 1) * 2);
		buf.writeInt((title.length() + 1) * 2);
		int length = getExtraLength();
		buf.writeInt(length);
		buf.writeUnicode(docName + '\0');
		buf.writeUnicode(title + '\0');
		if(length > 0)
			buf.writeBytes(this.extraData);
		return buf.toByteArray();
	}

	private final int getExtraLength()
	{
		return (this.extraData == null ? 0 : this.extraData.length);
	}

	@Override
	public final int getSize()
	{
		// Example: name "a" and title "bc" give 24 + 4 + 6 = 34 bytes with no extra data.
		return 4 + 8 + 4 + 4 + 4 + (docName.length() + 1) * 2 + (title.length() + 1)*2 + getExtraLength();
	}
}
