package app.fs.local;

/** A device announced on the rdpdr channel; its device data is empty unless a subclass has some. */
public class DriveRedirection {
   public byte[] serialize() {
      return new byte[0];
   }

   public int getSize() {
      return 0;
   }
}
