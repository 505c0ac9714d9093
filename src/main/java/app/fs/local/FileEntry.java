package app.fs.local;

/** A local folder shared as an rdpdr drive (issue 10 joins LocalFileSystem's use of it). */
public class FileEntry extends DriveRedirection {
   public String displayName;
   private String path;
   private String deviceName;
   private int index;
   private int deviceId;
   private int volumeId;

   public FileEntry(String path) {
      this.path = path;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setDeviceName(String name) {
      this.deviceName = name;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public void setDeviceId(int id) {
      this.deviceId = id;
   }

   public void setVolumeId(int id) {
      this.volumeId = id;
   }
}
