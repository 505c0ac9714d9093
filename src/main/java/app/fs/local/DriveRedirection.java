package app.fs.local;

/** A device announced on the rdpdr channel; its device data is empty unless a subclass has some. */
public class DriveRedirection {
   private int deviceId;

   public byte[] serialize() {
      return new byte[0];
   }

   public int getSize() {
      return 0;
   }

   /** The DeviceId announced for this device and carried by every I/O request to it. */
   public int getDeviceId() {
      return deviceId;
   }

   public void setDeviceId(int id) {
      this.deviceId = id;
   }
}
