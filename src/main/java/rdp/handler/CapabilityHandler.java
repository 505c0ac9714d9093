/*
 * Builds the client's capability sets for the connection handshake and parses the server's, with
 * one ConnectionSettings object as the state both sides share. readServerCapabilities stores
 * negotiated values in settings.negotiatedState and may replace the session's colour depth and
 * desktop size. writeClientCapabilities reads those same fields and echoes the refresh and
 * suppress bytes, maxRequestSize and maxUnacknowledgedFrames, so parsing before writing sends the
 * server's values back. getCapabilitySetCount and getCapabilitiesLength follow the writer's
 * branches to give its set count and byte total for the same settings. Every set starts with a
 * 2-byte type and a 2-byte length that counts those 4 bytes.
 */
package rdp.handler;

import app.io.LittleEndianBuffer;
import app.core.error.ProtocolException;
import rdp.RdpFlags;
import rdp.model.ConnectionSettings;
import rdp.model.ServerCapabilities;

import java.util.Arrays;
import java.util.logging.Logger;

public final class CapabilityHandler {
   /**
    * 16-byte codec id. readBitmapCodecs matches it with Arrays.equals to set bit 2 of
    * bitmapCodecs, and writeClientCapabilities sends it as the first entry of set 29.
    */
   private static final byte[] REMOTEFX_CODEC_GUID = new byte[]{
      (byte)18, (byte)47, (byte)119, (byte)118,
      (byte)114, (byte)-67, (byte)99, (byte)68,
      (byte)-81, (byte)-77, (byte)-73, (byte)60,
      (byte)-100, (byte)111, (byte)120, (byte)-122
   };
   /**
    * Second known codec id. A match sets bit 1 of bitmapCodecs, and it is sent as the second entry
    * of set 29.
    */
   private static final byte[] NSCODEC_GUID = new byte[]{
      (byte)-71, (byte)27, (byte)-115, (byte)-54,
      (byte)15, (byte)0, (byte)79, (byte)21,
      (byte)88, (byte)-97, (byte)-82, (byte)45,
      (byte)26, (byte)-121, (byte)-30, (byte)-42
   };
   /**
    * Receives the warnings from readServerCapabilities when set 2 changes the colour depth or
    * desktop size; its name comes from RdpFlags, not from this class.
    */
   protected static Logger log = Logger.getLogger(RdpFlags.class.getName());
   /**
    * Each other method reads its flags and readServerCapabilities writes into it, so the sets
    * written, their count and their length all depend on its state at the time of the call.
    */
   private ConnectionSettings settings;

   public CapabilityHandler(ConnectionSettings settings) {
      this.settings = settings;
   }

   // total size of the capability sets written by writeClientCapabilities
   public final int getCapabilitiesLength() {
      // These constants must equal what writeClientCapabilities emits for the same settings. The base 406
      // is the sum of its 15 fixed sets. Sets 26 to 30 add 8+6+12+95+8 = 129, giving 535. Remote
      // app adds sets of 8 and 11 bytes and the offscreen cache adds one of 12, so with all options on
      // the total is 535+19+12 = 566.
      int length = 406;
      // Example: graphicsLevel 1 with remote app on and offscreen cache off gives 535 + 19 = 554
      // bytes.
      if (this.settings.graphicsLevel > 0) {
         length = 535;
      }

      if (this.settings.remoteAppMode) {
         length += 19;
      }

      if (this.settings.offscreenCache) {
         length += 12;
      }

      return length;
   }

   // number of capability sets written by writeClientCapabilities
   public final int getCapabilitySetCount() {
      // Follows the same branches as the length: 15 fixed sets, five more for sets 26 to 30, two
      // for remote app and one for the offscreen cache. With all options on the count is 23.
      int count = 15;
      if (this.settings.graphicsLevel > 0) {
         // Example: the same settings give 20 + 2 = 22 sets.
         count = 20;
      }

      if (this.settings.remoteAppMode) {
         count += 2;
      }

      if (this.settings.offscreenCache) {
         ++count;
      }

      return count;
   }

   /**
    * Reads a 2-byte set count and 2 bytes of padding, then each set as type, size and body. length
    * is measured from the position before the count, so it covers that 4-byte prefix. Types
    * without a case are skipped whole.
    */
   public final void readServerCapabilities(LittleEndianBuffer buffer, int length) throws ProtocolException {
      boolean remoteProgramsSupported = false;
      int start = buffer.getPosition();
      int count = buffer.readShort();
      buffer.skip(2);

      for(int index = 0; index < count; ++index) {
         // Checked only before each set's header. A set that starts inside the bound is parsed in
         // full, and passing the bound returns at once, even if fewer than count sets were read.
         if (buffer.getPosition() > start + length) {
            return;
         }

         int type = buffer.readShort();
         int size = buffer.readShort();
         // size includes the 4-byte header already read, so the body ends at position + size - 4;
         // for example, a set 26 of size 8 has a 4-byte body.
         int next = buffer.getPosition() + size - 4;
         switch(type) {
         case 1:
            // Skips the five 2-byte fields before the extra flags, matching the five that the
            // writer's set 1 puts after its header.
            buffer.skip(10);
            int extraFlags = buffer.readShort();
            ServerCapabilities caps = this.settings.negotiatedState;
            // Example: extra flags 1037 (1024|8|4|1) turn on fastPathOutput,
            // noBitmapCompressionHeader, longCredentials and autoReconnect, and leave
            // saltedChecksum off.
            caps.fastPathOutput = (extraFlags & 1) != 0;
            caps.noBitmapCompressionHeader = (extraFlags & 1024) != 0;
            caps.longCredentials = (extraFlags & 4) != 0;
            caps.autoReconnect = (extraFlags & 8) != 0;
            caps.saltedChecksum = (extraFlags & 16) != 0;
            buffer.skip(6);
            // writeClientCapabilities sends these two bytes back unchanged.
            this.settings.negotiatedState.refreshRectSupport = buffer.readByte();
            this.settings.negotiatedState.suppressOutputSupport = buffer.readByte();
            break;
         case 2:
            // The body is depth, three 2-byte fields, width and height, the layout the writer's
            // set 2 uses.
            int depth = buffer.readShort();
            buffer.skip(6);
            int width = buffer.readShort();
            int height = buffer.readShort();
            if (this.settings.colourDepth != depth) {
               log.warning("colour depth changed from " + this.settings.colourDepth + " to " + depth);
               // setColourDepth also recomputes bytesPerPixel (24 bpp gives 3), and the light-mode
               // cache sizes in writeClientCapabilities are multiplied by it.
               this.settings.setColourDepth(depth);
               this.settings.negotiatedState.colourDepth = depth;
            }

            // Width and height are replaced together when either differs, so a set 2 written later
            // carries the server's size.
            if (this.settings.desktopWidth != width || this.settings.desktopHeight != height) {
               log.warning("screen size changed from " + this.settings.desktopWidth + "x" + this.settings.desktopHeight + " to " + width + 'x' + height);
               this.settings.desktopWidth = width;
               this.settings.desktopHeight = height;
               this.settings.negotiatedState.desktopWidth = width;
               this.settings.negotiatedState.desktopHeight = height;
            }
            break;
         case 13:
            int inputFlags = buffer.readShort();
            this.settings.negotiatedState.inputFlags = inputFlags;
            // Example: flags 0x28 turn fast path on (bit 8 set) and leave Unicode input off (bit 16
            // clear).
            this.settings.negotiatedState.fastPathInput = (this.settings.negotiatedState.inputFlags & 8) != 0 || (this.settings.negotiatedState.inputFlags & 32) != 0;
            this.settings.negotiatedState.unicodeInput = (this.settings.negotiatedState.inputFlags & 16) != 0;
            break;
         case 20:
            buffer.skip(8);
            break;
         case 23:
            // Sets 23 and 24 both assign this flag from their first 4-byte value, so when both
            // arrive the one read later decides.
            remoteProgramsSupported = buffer.readInt() != 0;
            break;
         case 24:
            remoteProgramsSupported = buffer.readInt() != 0;
            // The byte and short that follow are read and discarded; this is the same 7-byte body
            // the writer emits for set 24.
            buffer.readByte();
            buffer.readShort();
            break;
         case 26:
            // Sent back unchanged in the client's set 26, so the writer carries the server's value
            // only if this set was parsed first.
            this.settings.negotiatedState.maxRequestSize = buffer.readInt();
            break;
         case 29:
            this.readBitmapCodecs(buffer);
            break;
         case 30:
            // maxUnacknowledgedFrames is sent back as the last value of set 30 in writeClientCapabilities.
            this.settings.negotiatedState.frameAcknowledge = true;
            this.settings.negotiatedState.maxUnacknowledgedFrames = buffer.readInt();
         }

         // Seeking to the computed end keeps the loop aligned whatever a case consumed. It is also
         // what skips unknown types and any bytes a case left unread.
         buffer.setPosition(next);
      }

      // In remote app mode the server must send set 23 or 24 with a nonzero first value. If
      // neither arrives, the flag stays false and this throws.
      if (this.settings.remoteAppMode && !remoteProgramsSupported) {
         throw new ProtocolException("Server does not support remote programms.");
      }
   }

   // reads the codec list and records which of the known codecs the server offers
   private void readBitmapCodecs(LittleEndianBuffer buffer) {
      // Bits accumulate per entry, 2 for REMOTEFX_CODEC_GUID and 1 for NSCODEC_GUID. A list with
      // both gives 3, a list with neither gives 0, and either result replaces the previous
      // bitmapCodecs value.
      int flags = 0;
      // Each entry is a 16-byte id, one byte, a 2-byte property length and that many property
      // bytes. This is the same layout writeClientCapabilities emits for set 29.
      int count = buffer.readByte();

      for(int index = 0; index < count; ++index) {
         byte[] guid = buffer.readBytes(16);
         buffer.readByte();
         if (Arrays.equals(guid, REMOTEFX_CODEC_GUID)) {
            flags |= 2;
         } else if (Arrays.equals(guid, NSCODEC_GUID)) {
            flags |= 1;
         }

         int propertiesLength = buffer.readShort();
         // Properties are skipped unread, so an unknown id costs only its length.
         buffer.skip(propertiesLength);
      }

      this.settings.negotiatedState.bitmapCodecs = flags;
   }

   // writes the client capability sets
   public final void writeClientCapabilities(LittleEndianBuffer buffer) {
      // Set 1, 24 bytes: the header, five 2-byte fields, the extra flags, three 2-byte fields,
      // then the two bytes readServerCapabilities stored (4+10+2+6+2).
      buffer.writeShort(1);
      buffer.writeShort(24);
      buffer.writeShort(1);
      buffer.writeShort(3);
      buffer.writeShort(512);
      buffer.writeShort(0);
      buffer.writeShort(0);
      if (this.settings.useLightMode) {
         // In the bits readServerCapabilities tests, 1037 is 1024|8|4|1; light mode drops 4 and 1.
         buffer.writeShort(1032);
      } else {
         buffer.writeShort(1037);
      }

      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeByte(this.settings.negotiatedState.refreshRectSupport);
      buffer.writeByte(this.settings.negotiatedState.suppressOutputSupport);
      // Set 2, 28 bytes. Light mode advertises 8 bpp whatever colourDepth holds.
      buffer.writeShort(2);
      buffer.writeShort(28);
      if (this.settings.useLightMode) {
         buffer.writeShort(8);
      } else {
         buffer.writeShort(this.settings.colourDepth);
      }

      buffer.writeShort(1);
      buffer.writeShort(1);
      buffer.writeShort(1);
      // These are the server's values if readServerCapabilities has already replaced them.
      buffer.writeShort(this.settings.desktopWidth);
      buffer.writeShort(this.settings.desktopHeight);
      buffer.writeShort(0);
      buffer.writeShort(1);
      buffer.writeShort(1);
      buffer.writeByte(0);
      buffer.writeByte(8);
      buffer.writeShort(1);
      buffer.writeShort(0);
      // 32 entries. Index 3 follows useBitmapCaching, and indices 20, 21, 25 and 26 follow
      // polygonOrders (the polygon and ellipse orders). Resizing the array breaks the 88-byte length of set 3.
      byte[] orderSupport = new byte[]{1, 1, 1, (byte)(this.settings.useBitmapCaching ? 1 : 0), 0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, (byte)(this.settings.polygonOrders ? 1 : 0), (byte)(this.settings.polygonOrders ? 1 : 0), 1, 0, 0, (byte)(this.settings.polygonOrders ? 1 : 0), (byte)(this.settings.polygonOrders ? 1 : 0), 1, 0, 0, 0, 0};
      // Set 3, 88 bytes: a 4-byte header, 20 skipped, six 2-byte fields (12), the 32 order bytes,
      // then 20 more (2+2+4+4+8).
      buffer.writeShort(3);
      buffer.writeShort(88);
      buffer.skip(20);
      buffer.writeShort(1);
      buffer.writeShort(20);
      buffer.writeShort(0);
      buffer.writeShort(1);
      buffer.writeShort(0);
      buffer.writeShort(170);
      // The array is copied at the current position, and the skip that follows moves the position
      // past its 32 bytes.
      buffer.putBytes(orderSupport, 0, buffer.getPosition(), orderSupport.length);
      buffer.skip(orderSupport.length);
      buffer.writeShort(0);
      buffer.writeShort(2);
      buffer.skip(4);
      buffer.writeInt(230400);
      buffer.skip(8);
      // Light mode writes set 4 and otherwise set 19. Both are one 40-byte set, so neither the
      // count nor the length depends on this choice.
      if (this.settings.useLightMode) {
         buffer.writeShort(4);
         buffer.writeShort(40);
         buffer.skip(24);
         // Cell sizes are in bytes, so they grow with the session's depth (a 64x64 tile at 16 bpp is 8192).
         buffer.writeShort(200);
         // At 24 bpp, bytesPerPixel is 3, giving cell sizes of 768, 3072 and 12288.
         buffer.writeShort(256 * this.settings.bytesPerPixel);
         buffer.writeShort(300);
         buffer.writeShort(1024 * this.settings.bytesPerPixel);
         buffer.writeShort(262);
         buffer.writeShort(4096 * this.settings.bytesPerPixel);
      } else {
         // Set 19 body: a 2-byte flag, two bytes, three 4-byte cell values and 20 skipped, so
         // 4+2+2+12+20 = 40.
         buffer.writeShort(19);
         buffer.writeShort(40);
         buffer.writeShort(this.settings.persistentBitmapKeys ? 1 : 0);
         buffer.writeByte(0);
         buffer.writeByte(3);
         buffer.writeInt(600);
         buffer.writeInt(600);
         if (this.settings.persistentBitmapKeys) {
            // -2147483048 is 600 with bit 31 set, so with persistent keys the third cell still
            // states 600 entries plus that top bit.
            buffer.writeInt(-2147483048);
         } else {
            buffer.writeInt(600);
         }

         buffer.skip(20);
      }

      // Sets 10 (8 bytes), 7 (12), 5 (12), 8 (10), 9 (8) and 15 (8) follow, each a header and
      // fixed fields.
      buffer.writeShort(10);
      buffer.writeShort(8);
      buffer.writeShort(6);
      buffer.writeShort(0);
      buffer.writeShort(7);
      buffer.writeShort(12);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(5);
      buffer.writeShort(12);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(2);
      buffer.writeShort(2);
      buffer.writeShort(8);
      buffer.writeShort(10);
      buffer.writeShort(1);
      buffer.writeShort(20);
      buffer.writeShort(20);
      buffer.writeShort(9);
      buffer.writeShort(8);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(15);
      buffer.writeShort(8);
      buffer.writeInt(0);
      // Set 13, 88 bytes: 2-byte flags 61, 2 skipped, the locale and three keyboard values as
      // 4-byte ints, then 64 skipped (4+4+16+64).
      buffer.writeShort(13);
      buffer.writeShort(88);
      buffer.writeShort(61);
      buffer.skip(2);
      // localeId is a long; the cast keeps its low 32 bits, which for the default 1033 is the same
      // value.
      buffer.writeInt((int)this.settings.localeId);
      buffer.writeInt(this.settings.keyboardType);
      buffer.writeInt(this.settings.keyboardSubType);
      buffer.writeInt(this.settings.keyboardFunctionKeys);
      buffer.skip(64);
      buffer.writeShort(12);
      buffer.writeShort(8);
      buffer.writeShort(1);
      buffer.skip(2);
      buffer.writeShort(14);
      buffer.writeShort(8);
      buffer.writeShort(1);
      buffer.skip(2);
      // Set 16, 52 bytes: the 40-byte table, three 2-byte values and 2 skipped (4+40+6+2).
      buffer.writeShort(16);
      buffer.writeShort(52);
      byte[] glyphCache = new byte[]{-2, 0, 4, 0, -2, 0, 4, 0, -2, 0, 8, 0, -2, 0, 8, 0, -2, 0, 16, 0, -2, 0, 32, 0, -2, 0, 64, 0, -2, 0, -128, 0, -2, 0, 0, 1, 64, 0, 0, 1};
      buffer.writeBytes(glyphCache);
      buffer.writeShort(256);
      buffer.writeShort(256);
      buffer.writeShort(2);
      buffer.skip(2);
      // Set 17, 12 bytes, which is the +12 in the length and the +1 in the count.
      if (this.settings.offscreenCache) {
         int offscreenSupport = this.settings.offscreenCache ? 1 : 0;
         buffer.writeShort(17);
         buffer.writeShort(12);
         buffer.writeInt(offscreenSupport);
         buffer.writeShort(7680);
         buffer.writeShort(100);
      }

      // Set 20, 12 bytes, the last set written in every configuration.
      buffer.writeShort(20);
      buffer.writeShort(12);
      buffer.writeInt(0);
      buffer.writeInt(1600);
      // Set 23 (8 bytes) and set 24 (11: a 4-byte value, a byte and a short) make the 19 bytes and
      // 2 sets added for remote app; 2 | 1 writes 3.
      if (this.settings.remoteAppMode) {
         buffer.writeShort(23);
         buffer.writeShort(8);
         buffer.writeInt(2 | 1);
         buffer.writeShort(24);
         buffer.writeShort(11);
         buffer.writeInt(2);
         buffer.writeByte(3);
         buffer.writeShort(12);
      }

      // Sets 26 (8), 27 (6), 28 (12), 29 (95) and 30 (8) make the 129 bytes and 5 sets counted
      // when graphicsLevel is above 0.
      if (this.settings.graphicsLevel > 0) {
         buffer.writeShort(26);
         buffer.writeShort(8);
         buffer.writeInt(this.settings.negotiatedState.maxRequestSize);
         buffer.writeShort(27);
         buffer.writeShort(6);
         buffer.writeShort(1);
         buffer.writeShort(28);
         buffer.writeShort(12);
         buffer.writeInt(82);
         buffer.skip(4);
         // Set 29 holds a 1-byte entry count (2), then entries of id, 1 byte, 2-byte property
         // length and properties: 4+1+(16+1+2+49)+(16+1+2+3) = 95.
         buffer.writeShort(29);
         buffer.writeShort(95);
         buffer.writeByte(2);
         buffer.writeBytes(REMOTEFX_CODEC_GUID);
         buffer.writeByte(3);
         buffer.writeShort(49);
         // The first entry's 49 property bytes run from here through the byte written just before
         // NSCODEC_GUID.
         buffer.writeInt(49);
         buffer.writeInt(1);
         buffer.writeInt(37);
         buffer.writeShort(52160);
         buffer.writeInt(8);
         buffer.writeShort(1);
         buffer.writeShort(52161);
         buffer.writeInt(29);
         buffer.writeByte(1);
         buffer.writeShort(53184);
         buffer.writeShort(2);
         buffer.writeShort(8);
         buffer.writeShort(256);
         buffer.writeShort(64);
         buffer.writeByte(0);
         buffer.writeByte(1);
         buffer.writeByte(1);
         buffer.writeByte(1);
         buffer.writeShort(256);
         buffer.writeShort(64);
         buffer.writeByte(0);
         buffer.writeByte(1);
         buffer.writeByte(1);
         buffer.writeByte(4);
         buffer.writeBytes(NSCODEC_GUID);
         // Second entry: 1 byte, property length 3, then exactly three property bytes.
         buffer.writeByte(1);
         buffer.writeShort(3);
         buffer.writeByte(1);
         buffer.writeByte(1);
         buffer.writeByte(3);
         buffer.writeShort(30);
         buffer.writeShort(8);
         // A stored 0 is replaced by 2, so the client never advertises 0 unacknowledged frames.
         int frameCount = this.settings.negotiatedState.maxUnacknowledgedFrames;
         if (frameCount == 0) {
            frameCount = 2;
         }

         buffer.writeInt(frameCount);
      }

   }
}
