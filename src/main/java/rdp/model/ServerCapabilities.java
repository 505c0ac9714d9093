package rdp.model;

/** What the server's capability sets (Demand Active) announced; SessionInfoHandler fills it. */
public class ServerCapabilities {
   public boolean fastPathOutput;
   public boolean noBitmapCompressionHeader;
   public boolean longCredentials;
   public boolean autoReconnect;
   public boolean saltedChecksum;
   public boolean fastPathEnabled;
   public boolean compressionEnabled;
   public boolean capabilityKnown;
   public int refreshRectSupport;
   public int suppressOutputSupport;
   public int colourDepth;
   public int desktopWidth;
   public int desktopHeight;
   public int flagsValue;
   public int sessionValue;
   public int authFlags;
   public int capabilityLevel;
}
