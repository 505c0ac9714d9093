package rdp.codec;

/** Keeps the licence the server issues, per user; RemoteActivity stores it as a file. */
public interface BitmapHandler {
   /** The stored licence, or null when there is none. */
   byte[] loadLicence(String user);

   void saveLicence(String user, byte[] licence);
}
