package app.fs.local;

import app.io.LittleEndianBuffer;

/**
 * An rdpdr device back end (MS-RDPEFS): the devices it serves, its file handles, and the Device I/O Response
 * (DR_DEVICE_IOCOMPLETION) it answers each request with.
 */
public abstract class FileSystemBase {
   /** The devices, looked up by DeviceId. */
   protected final EntryTable entryTable = new EntryTable();
   /** The next file handle to give out; 0 is never one. */
   protected int lastHandle = 1;
   /** The name this client gives itself on the channel (Client Name Request). */
   public String host;

   public static class EntryTable {
      DriveRedirection[] entries = new DriveRedirection[0];

      public Object lookup(int deviceId) {
         for (DriveRedirection d : entries)
            if (d.getDeviceId() == deviceId)
               return d;
         return null;
      }
   }

   public void setEntries(DriveRedirection[] entries) {
      entryTable.entries = entries;
   }

   public DriveRedirection[] getEntries() {
      return entryTable.entries;
   }

   protected int allocateHandle() {
      return lastHandle++;
   }

   /** A response with no data: the I/O completion header and a zero Length; room for one byte more. */
   public LittleEndianBuffer buildResponse(int deviceId, int completionId, int status) {
      return buildInfoResponse(21, 0, deviceId, completionId, status);
   }

   /** A response of total bytes: the I/O completion header, then Length = length; positioned after it. */
   public LittleEndianBuffer buildInfoResponse(int total, int length, int deviceId, int completionId, int status) {
      LittleEndianBuffer b = new LittleEndianBuffer(total);
      b.writeShort(0x4472); // RDPDR_CTYP_CORE
      b.writeShort(0x4943); // PAKID_CORE_DEVICE_IOCOMPLETION
      b.writeInt(deviceId);
      b.writeInt(completionId);
      b.writeInt(status);
      b.writeInt(length);
      return b;
   }

   public abstract int[] createFile(int deviceId, int desiredAccess, int shareAccess, int createDisposition,
         int attributes, int createOptions, String path);

   public abstract int closeFile(int fileId);

   public abstract int readFile(int fileId, int[] len, long offset, byte[] buffer);

   public abstract int writeFile(int fileId, int len, long offset, byte[] buffer, int bufoff);

   public abstract LittleEndianBuffer deviceControl(int deviceId, int completionId);

   public abstract void closeAll();
}
