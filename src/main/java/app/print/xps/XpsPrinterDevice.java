package app.print.xps;

import app.fs.local.DriveRedirection;
import app.fs.local.FileSystemBase;
import app.io.LittleEndianBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Logger;

public class XpsPrinterDevice extends FileSystemBase
{
	private static final Logger log = Logger.getLogger(XpsPrinterDevice.class.getName());
	private static final byte[] trailerBytes = "%AUTOPRINT\r\n[ /_objdef {PrintAction} /type /dict /OBJ pdfmark\r\n[ {PrintAction} << /Type /Action /S /Named /N /Print >> /PUT pdfmark\r\n[ {Catalog} << /OpenAction {PrintAction} >> /PUT pdfmark\r\n%%EOF\r\n\u0004".getBytes();
	private Hashtable openSpools = new Hashtable();
	private String spoolDir;

	public XpsPrinterDevice(String spoolDirectory) { this.spoolDir = spoolDirectory; }

	/**
	 * Opens a new spool file in the spool directory.
	 * @return an array containing the result code and the file id.
	 */
	@Override
	public final int[] openSpool(int deviceId, int printJobSerial, int printScale, int copyCount, int printRespectCopies, int printLevel, String printPriority)
	{
		DocumentInfo currentDoc = (DocumentInfo) registry.getDevice(deviceId);
		boolean isXps = currentDoc != null && currentDoc.isDirty();
		String extension = isXps ? ".xps" : ".ps";
		String fileName = UUID.randomUUID().toString() + extension;
		File root = new File(spoolDir);
		if (!root.exists())
			root.mkdirs();
		File spoolFile = new File(root, fileName);

		int[] resultCode = new int[2];
		resultCode[1] = 0;

		try
		{
			spoolFile.createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			resultCode[0] = -1073741790;
			return resultCode;
		}
		BufferedOutputStream out;
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(spoolFile));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			resultCode[0] = -1073741790;
			return resultCode;
		}
		resultCode[0] = 0;
		resultCode[1] = allocateFileId();
		SpoolEntry entry = new SpoolEntry(this, spoolFile, out);
		entry.doc = currentDoc;
		openSpools.put(resultCode[1], entry);
		return resultCode;
	}

	/**
	 * Closes a spool file; PostScript files get the auto-print trailer.
	 */
	@Override
	public final int closeSpool(int fileId)
	{
		final SpoolEntry entry = (SpoolEntry) openSpools.get(fileId);
		OutputStream out = entry == null ? null : entry.stream;
		if(out == null)
		{
			return -1073741816;
		}
		try
		{
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			try { out.close(); } catch (IOException ignored) { }
			openSpools.remove(fileId);
			return -1073741790;
		}
		File file = entry.file;

		if(file.getAbsolutePath().endsWith(".ps"))
		{
			try
			{
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try
				{
					// Move to last few bytes
					raf.seek(file.length() - 8);

					// Overwrite them with the trailer
					raf.write(trailerBytes);
				}
				finally
				{
					raf.close();
				}
			}
			catch(FileNotFoundException ex)
			{
				// Ignored
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}

		openSpools.remove(fileId);
		if(fileId == (nextFileId-1))
			nextFileId--;

		if(entry.written && registry.getPrintHandler() != null)
		{
			// The results are not used
			registry.getPrintHandler();
			file.getAbsolutePath();
			if(entry.doc != null)
			{
				entry.doc.getTitle();
				entry.doc.getDocName();
			}
		}
		return 0;
	}

	@Override
	public final int writeSpool(int fileId, int size, long offset, byte[] data, int dataOffset)
	{
		final SpoolEntry entry = (SpoolEntry) openSpools.get(fileId);
		if(entry == null)
			return -1073741816;
		if(size > 0)
			entry.written = true;
		final OutputStream out = entry.stream;
		if(out == null)
		{
			return -1073741816;
		}
		try
		{
			out.write(data, dataOffset, size);
			return 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1073741790;
		}
	}

	@Override
	public final int pollStatus(int resultCode, int[] status, long sizeHigh, byte[] byteArray)
	{
		return 0;
	}

	@Override
	public final LittleEndianBuffer createStatusBuffer(int deviceId, int fileId)
	{
		LittleEndianBuffer buf = createReplyBuffer(deviceId, fileId, 0);
		buf.writeByte(0);
		buf.markEnd();
		return buf;
	}

	public final void setDeviceFlags(int deviceId, int extSize)
	{
		log.info("****** using XPS device=" + deviceId + " flags=" + extSize);
		DriveRedirection handle = registry.getDevice(deviceId);
		if(handle == null)
			log.warning("no devices has id " + deviceId);
		else
		{
			DocumentInfo doc = (DocumentInfo) handle;
			doc.markDirty();
		}
	}

	/**
     * Closes all open spool files.
     */
	@Override
	public final void closeAll()
	{
		for(Iterator iter = openSpools.values().iterator(); iter.hasNext();)
		{
			SpoolEntry entry = (SpoolEntry) iter.next();
			OutputStream out = entry.stream;
			if(out == null)
				continue;
			try
			{
				out.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		openSpools.clear();
	}
}
