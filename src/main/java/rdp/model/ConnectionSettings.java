/*
 * Holds every option for one session and the state built during it. The constructor sets defaults,
 * and the File constructor then overrides them from a text file of key:type:value lines. Protocol
 * code reads the public fields and writes negotiated results back, as CapabilityHandler does
 * through negotiatedState. Colour depth and bytesPerPixel stay in step only through
 * setColourDepth. equals compares just host, port, username and domain, and clone is the shallow
 * Object.clone, so clones share negotiatedState, the connection and the other referenced objects.
 */
package rdp.model;

import app.fs.local.DriveRedirection;
import app.fs.local.FileEntry;
import com.privitra.common.ServerEndpoint;
import rdp.client.protocol.RdpConnection;
import rdp.RdpFlags;
import rdp.codec.BitmapHandler;
import rdp.codec.CompressionContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ConnectionSettings extends ServerEndpoint implements Cloneable {
   /**
    * This is the constructor's performanceFlags value. Loading a file replaces it with BASE_FLAG
    * and adds back only the features the file enables.
    */
   public static final int DEFAULT_PERFORMANCE_FLAGS = RdpFlags.BASE_FLAG | RdpFlags.CURSOR_SETTINGS | RdpFlags.FULL_WINDOW_DRAG | RdpFlags.MENU_ANIMATIONS | RdpFlags.THEMES | RdpFlags.WALLPAPER;
   public static LogSink defaultLogSink = null;
   public long localeId = 1033L;
   public String username = "";
   public String domain = "";
   public String password = "";
   public String clientName = "";
   public String clientAddress = "";
   public String alternateShell = "";
   public String shellWorkingDirectory = "";
   public int desktopWidth = 800;
   public int desktopHeight = 600;
   public boolean enableBitmapCache = false;
   public boolean compression = false;
   public boolean autoReconnect = false;
   public String workingPath = "./";
   public int colourDepth = 16;
   /**
    * Bytes per pixel of colourDepth, rounded up: 15 gives 2 and 24 gives 3. Assigning colourDepth
    * directly leaves this stale.
    */
   public int bytesPerPixel;
   public int colourMask;
   public boolean persistentBitmapKeys;
   public boolean useBitmapCaching;
   public boolean bitmapCachePersistence;
   public boolean polygonOrders;
   public boolean connectToConsole;
   public boolean redirectSound;
   public boolean redirectClipboard;
   public boolean redirectDrives;
   public int audioMode;
   public int performanceFlags;
   public boolean autoLogon;
   public boolean compressedUpdates;
   public int reconnectAttempts;
   public RdpConnection connection;
   public BitmapHandler bitmapHandler;
   public ClientCallbacks clientCallbacks;
   public AudioOutputFactory audioOutputFactory;
   public Marker channelSink;
   public int keyboardType;
   public int keyboardSubType;
   public int keyboardFunctionKeys;
   public boolean autoDisconnect;
   public int soundFormatIndex;
   public boolean useNla;
   public int maxFrameRate;
   public boolean remoteAudioRecording;
   public DriveRedirection[] driveRedirects;
   public boolean useLightMode;
   public boolean remoteAppMode;
   public int sessionType;
   public boolean redirectPrinters;
   public int redirectPorts;
   public boolean useRdp6;
   public String rdpFileContent;
   public String gatewayHostname;
   /**
    * Created by the constructor and filled during the handshake; a clone shares this same object.
    */
   public ServerCapabilities negotiatedState;
   public Placeholder placeholder;
   public byte[] serverSignature;
   public byte[] loadBalanceInfo;
   public int sessionId;
   public long startTime;
   /**
    * Any value above 0 makes CapabilityHandler add sets 26 to 30.
    */
   public int graphicsLevel;
   public int connectionType;
   public LicenseInfo licenseInfo;
   public ResourceList resources;
   public boolean offscreenCache;
   public boolean enableDynamicResize;
   public String proxyHost;
   public String proxyUser;
   public CompressedBlock compressedBlock;
   public CompressionContext compressionContext;
   public String remoteAppProgram;
   public String remoteAppCmdLine;
   public String shellWorkingDir;
   /**
    * Set only by the File constructor, to the absolute path of the loaded file.
    */
   public String filePath;
   /** Set by the connection: 1 when the session runs over TLS. */
   public int tlsMode;
   public boolean cancelled;
   public int connectFlags;

   public final void setColourDepth(int depth) {
      this.colourDepth = depth;
      this.bytesPerPixel = (this.colourDepth + 7) / 8;
   }

   public ConnectionSettings() {
      this.bytesPerPixel = (this.colourDepth + 7) / 8;
      // 16777215 is 0xFFFFFF, the low 24 bits.
      this.colourMask = 16777215;
      this.persistentBitmapKeys = false;
      this.useBitmapCaching = true;
      this.bitmapCachePersistence = false;
      this.polygonOrders = false;
      this.connectToConsole = false;
      this.redirectSound = false;
      this.redirectClipboard = false;
      this.redirectDrives = false;
      this.audioMode = 1;
      this.performanceFlags = DEFAULT_PERFORMANCE_FLAGS;
      this.autoLogon = false;
      this.compressedUpdates = true;
      this.reconnectAttempts = 0;
      this.connection = null;
      this.bitmapHandler = null;
      this.clientCallbacks = null;
      this.keyboardType = 4;
      this.keyboardSubType = 0;
      this.keyboardFunctionKeys = 12;
      this.autoDisconnect = false;
      this.soundFormatIndex = -1;
      this.useNla = true;
      this.maxFrameRate = 6;
      this.remoteAudioRecording = false;
      this.useLightMode = false;
      this.remoteAppMode = false;
      this.sessionType = 0;
      this.redirectPrinters = false;
      this.redirectPorts = 0;
      this.useRdp6 = false;
      this.rdpFileContent = null;
      this.negotiatedState = new ServerCapabilities();
      this.placeholder = new Placeholder();
      this.graphicsLevel = 0;
      // A connection type of 7 read from a file is also stored as 5.
      this.connectionType = 5;
      this.offscreenCache = false;
      this.enableDynamicResize = false;
      // port is inherited from ServerEndpoint; keys in a file may replace it.
      this.port = 3389;
   }

   public ConnectionSettings(File file) throws IOException {
      // Defaults are set first so that only keys present in the file override them. Loading closes
      // the stream, including when a value fails to parse.
      this();
      this.filePath = file.getAbsolutePath();
      this.loadFromStream(new FileInputStream(file));
   }

   // reads an .rdp file: "key:type:value" lines, UTF-16LE when it starts with a byte order mark
   private void loadFromStream(InputStream stream) throws IOException {
      BufferedInputStream buffered;
      if (stream instanceof BufferedInputStream) {
         buffered = (BufferedInputStream)stream;
      } else {
         buffered = new BufferedInputStream(stream);
      }

      // Up to two bytes are read to look for the FF FE mark. On any other start, including FF
      // followed by something else, reset returns to the first byte so it is decoded as text. A
      // found mark is consumed and never reaches the reader.
      buffered.mark(2);
      boolean utf16 = buffered.read() == 255 && buffered.read() == 254;
      if (!utf16) {
         buffered.reset();
      }

      InputStreamReader streamReader;
      if (utf16) {
         streamReader = new InputStreamReader(buffered, "UTF-16LE");
      } else {
         // Without the mark, the platform's default charset decodes the file.
         streamReader = new InputStreamReader(buffered);
      }

      BufferedReader reader = new BufferedReader(streamReader);

      // Starting from BASE_FLAG means a file with no disable or allow keys ends with fewer
      // features than the constructor's default.
      this.performanceFlags = RdpFlags.BASE_FLAG;
      String line;
      try {
         while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0) {
               int colon = line.indexOf(':');
               // A line needs a non-empty key and a one-character type between the colons. For
               // example, desktopwidth:i:1280 has colons at 12 and 14, giving key desktopwidth and
               // value 1280; the type letter is ignored. Lines with an empty key or value are
               // dropped.
               if (colon > 0 && colon + 2 < line.length() && line.charAt(colon + 2) == ':') {
                  String key = line.substring(0, colon).trim();
                  String value = line.substring(colon + 3).trim();
                  if (key.length() > 0 && value.length() > 0) {
                     this.applySetting(key, value);
                  }
               }
            }
         }
      } finally {
         reader.close();
         buffered.close();
      }
      if ((this.domain == null || this.domain.length() == 0) && this.username != null) {
         String account = this.username;
         int separator = account.indexOf("\\");
         if (separator > 0) {
            this.domain = account.substring(0, separator);
            this.username = account.substring(separator + 1);
         } else {
            separator = account.indexOf("@");
            if (separator > 0) {
               String lower = account.toLowerCase();
               boolean microsoftAccount = lower.indexOf("@hotmail.") > 0 || lower.indexOf("@outlook.") > 0 || lower.indexOf("@live.") > 0 || lower.indexOf("@msn.") > 0 || lower.indexOf("@passport.") > 0;
               if (!microsoftAccount) {
                  this.domain = this.username.substring(separator + 1);
                  this.username = this.username.substring(0, separator);
               }
            }
         }
      }

   }

   private final void applySetting(String name, String value) {
      // Lowercasing makes key matching case-insensitive. Values keep their case, and flags count
      // as set only for the exact strings tested below.
      String key = name.toLowerCase();
      // Handled outside the chain below, so whichever of this key and a full address with a port
      // comes later in the file sets the port. A non-numeric port is ignored.
      if ("server port".equals(key)) {
         try {
            this.port = Integer.parseInt(value);
         } catch (NumberFormatException e) {
         }
      }

      if (key.equals("session bpp")) {
         // Here and for the width, height, audio mode and connection type keys, a non-numeric
         // value makes Integer.parseInt throw NumberFormatException out of loading.
         this.setColourDepth(Integer.parseInt(value));
      } else if (key.equals("desktopwidth")) {
         this.desktopWidth = Integer.parseInt(value);
      } else if (key.equals("desktopheight")) {
         this.desktopHeight = Integer.parseInt(value);
      } else if (key.equals("redirectclipboard")) {
         this.redirectClipboard = "1".equals(value);
      } else if (key.equals("remote audio recording")) {
         this.remoteAudioRecording = "1".equals(value);
      } else if (key.equals("full address")) {
         // Example: host:3390 gives host host and port 3390; without a colon, only the host
         // changes.
         String[] parts = value.split(":");
         this.host = parts[0];
         if (parts.length > 1) {
            try {
               this.port = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
            }
         }
      } else if (key.equals("username")) {
         this.username = value;
      } else if (key.equals("username")) {
         this.username = value;
      } else if (key.equals("pwd")) {
         this.password = value;
      } else if (key.equals("domain")) {
         this.domain = value;
      } else if (key.equals("connect to console")) {
         this.connectToConsole = "1".equals(value);
      } else if (key.equals("audiomode")) {
         this.audioMode = Integer.parseInt(value);
      } else if (key.equals("alternate shell")) {
         this.alternateShell = value;
      } else if (key.equals("shell working directory")) {
         this.shellWorkingDirectory = value;
         // Both working-directory fields receive the same value.
         this.shellWorkingDir = value;
      } else if (key.equals("shell working directory")) {
         this.shellWorkingDirectory = value;
      } else if ("remoteapplicationmode".equals(key)) {
         this.remoteAppMode = "1".equals(value);
      } else if ("remoteapplicationprogram".equals(key)) {
         this.remoteAppProgram = value;
      } else {
         if ("remoteapplicationcmdline".equals(key)) {
            this.remoteAppCmdLine = value;
         }

         if (key.equals("drivestoredirect")) {
            // Entries are separated by ';'. A Label(path) entry yields the text inside the
            // parentheses when ( is not the first character and the entry ends with ). The entry
            // at index i gets device id 1233 + i, so the third gets 1235.
            String[] drives = value.split(";");
            if (drives.length > 0) {
               this.driveRedirects = new DriveRedirection[drives.length];

               for(int index = 0; index < drives.length; ++index) {
                  String path = drives[index];
                  int paren = path.indexOf('(');
                  if (paren > 0 && path.endsWith(")")) {
                     path = path.substring(paren + 1, path.length() - 1);
                  }

                  String driveName = new File(path).getName();
                  // The FileEntry is stored as a DriveRedirection; its display name is the last
                  // path component as java.io.File reports it.
                  FileEntry drive = new FileEntry(path);
                  drive.setIndex(index);
                  drive.displayName = driveName;
                  drive.setPath(path);
                  drive.setDeviceId(index + 1233);
                  this.driveRedirects[index] = drive;
               }
            }
         } else if ("disable cursor setting".equals(key)) {
            // Each disable key turns its feature back on only for the value 0, and the allow keys
            // below only for 1. Other values leave the bit cleared from the BASE_FLAG start.
            if ("0".equals(value)) {
               this.performanceFlags |= RdpFlags.CURSOR_SETTINGS;
            }
         } else if ("disable full window drag".equals(key)) {
            if ("0".equals(value)) {
               this.performanceFlags |= RdpFlags.FULL_WINDOW_DRAG;
            }
         } else if ("disable menu anims".equals(key)) {
            if ("0".equals(value)) {
               this.performanceFlags |= RdpFlags.MENU_ANIMATIONS;
            }
         } else if ("disable themes".equals(key)) {
            if ("0".equals(value)) {
               this.performanceFlags |= RdpFlags.THEMES;
            }
         } else if ("disable wallpaper".equals(key)) {
            if ("0".equals(value)) {
               this.performanceFlags |= RdpFlags.WALLPAPER;
            }
         } else if ("allow font smoothing".equals(key)) {
            if ("1".equals(value)) {
               this.performanceFlags |= RdpFlags.FONT_SMOOTHING;
            }
         } else if ("allow desktop composition".equals(key)) {
            if ("1".equals(value)) {
               this.performanceFlags |= RdpFlags.DESKTOP_COMPOSITION;
            }
         } else if ("bitmapcachepersistenable".equals(key)) {
            if ("1".equals(value)) {
               // This can only turn persistence on; a 0 leaves the earlier value.
               this.bitmapCachePersistence = true;
            }
         } else {
            if ("redirectprinters".equals(key)) {
               this.redirectPrinters = "1".equals(value);
            }

            if ("redirectdrives".equals(key)) {
               this.redirectDrives = "1".equals(value);
            }

            if ("loadbalanceinfo".equals(key) && value.length() > 0) {
               // Stored as the value's bytes in the platform default charset.
               this.loadBalanceInfo = value.getBytes();
            }

            if ("connection type".equals(key)) {
               int type = Integer.parseInt(value);
               // Type 7 is stored as 5; a non-numeric value throws NumberFormatException out of
               // loading.
               if (type == 7) {
                  type = 5;
               }

               this.connectionType = type;
            }

            if ("gatewayhostname".equals(key)) {
               this.gatewayHostname = value;
            }

         }
      }
   }

   @Override
   public final Object clone() throws CloneNotSupportedException {
      // Object.clone copies fields shallowly, so arrays, negotiatedState and the connection are
      // shared with the copy.
      return super.clone();
   }

   public final boolean hasEnhancedModeFile() {
      // Requires more than 10 characters, so a 10-character string returns false.
      return this.rdpFileContent != null && this.rdpFileContent.length() > 10;
   }

   public final boolean isEnhancedMode() {
      // A case-sensitive substring search anywhere in the text.
      return this.rdpFileContent != null && this.rdpFileContent.indexOf("EnhancedMode=1") >= 0;
   }

   /**
    * Null-safe comparison: the same reference or two nulls are equal, and one null against a
    * non-null is not.
    */
   private static boolean stringsEqual(String first, String second) {
      boolean equal = true;
      if (first != second) {
         if (first == null) {
            if (second != null) {
               equal = second.equals(first);
            }
         } else {
            equal = first.equals(second);
         }
      }

      return equal;
   }

   @Override
   public final boolean equals(Object object) {
      boolean equal = true;
      if (this != object) {
         if (!(object instanceof ConnectionSettings)) {
            equal = false;
         } else {
            ConnectionSettings other = (ConnectionSettings)object;
            if (!stringsEqual(this.host, other.host) || this.port != other.port || !stringsEqual(this.username, other.username) || !stringsEqual(this.domain, other.domain)) {
               equal = false;
            }
         }
      }

      return equal;
   }
}
