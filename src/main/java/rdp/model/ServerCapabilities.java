/*
 * Holds plain public fields with no logic or checks, so any code holding the object may read or
 * change them. Each starts at false or 0 until set, so an unset capability reads the same as one
 * announced as off or zero.
 */
package rdp.model;

/** What the server's capability sets (Demand Active) announced; CapabilityHandler fills it. */
public class ServerCapabilities {
   public boolean fastPathOutput;
   public boolean noBitmapCompressionHeader;
   public boolean longCredentials;
   public boolean autoReconnect;
   public boolean saltedChecksum;
   public boolean fastPathInput;
   public boolean unicodeInput;
   public boolean frameAcknowledge;
   public int refreshRectSupport;
   public int suppressOutputSupport;
   public int colourDepth;
   public int desktopWidth;
   public int desktopHeight;
   public int inputFlags;
   public int maxRequestSize;
   public int bitmapCodecs;
   public int maxUnacknowledgedFrames;
}
