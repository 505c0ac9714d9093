package app.fs.local;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** A local folder shared as an rdpdr drive: displayName is its DOS name, label its full name and volume label. */
public class FileEntry extends DriveRedirection {
   public String displayName;
   public String label;
   private String path;
   private int volumeId;

   public FileEntry(String path) {
      this.path = path;
   }

   public String getPath() {
      return path;
   }

   public String getBasePath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setDeviceName(String name) {
      this.label = name;
   }

   public void setIndex(int index) {
   }

   public void setVolumeId(int id) {
      this.volumeId = id;
   }

   public int getSerialNumber() {
      return volumeId;
   }

   public long getTotalSize() {
      return new File(path).getTotalSpace();
   }

   public long getFreeSize() {
      return new File(path).getUsableSpace();
   }

   /** LocalFileSystem counts 512-byte units as 512 "sectors" per unit, so a sector here is one byte. */
   public int getBytesPerSector() {
      return 1;
   }

   /** Device data of a drive (DRIVE_CAPABILITY_VERSION_02): its full name, UTF-16LE with a terminating NUL. */
   @Override
   public byte[] serialize() {
      return label == null ? new byte[0] : (label + '\0').getBytes(StandardCharsets.UTF_16LE);
   }

   @Override
   public int getSize() {
      return serialize().length;
   }
}
