package rdp.model;

import app.io.LittleEndianBuffer;
import app.core.error.ProtocolException;
import rdp.core.protocol.codec.ImageData;
import app.crypto.BitmapEvent;
import app.crypto.ChannelEvent;
import app.crypto.ClipboardEvent;
import app.crypto.Counters;
import app.crypto.Cursor2;
import app.crypto.CursorEvent;
import app.crypto.DisplayEvent;
import app.crypto.KeyboardEvent;
import app.crypto.RedirectEvent;
import app.crypto.Rc4State;
import app.crypto.SessionEvent;
import app.crypto.SoundEvent;

/**
 * Receives session events from the protocol code. Methods declared with ProtocolException may
 * throw it back to their caller; the others cannot throw checked exceptions. Most drawing methods
 * take several int arguments, so the argument order used by the caller is the whole contract and
 * implementations must follow it exactly.
 */
public interface ClientCallbacks {
   void onConnected();

   void onDisconnect();

   void resetClip();

   void onSessionEnd();

   /**
    * An implementation may reject an index by throwing ProtocolException.
    */
   void setCachedPointer(int cacheIndex) throws ProtocolException;

   void onUpdateEnd();

   void onCursorMove(int x, int y);

   void setSystemPointer();

   void saveBits(int position, int x, int y, int width, int height);

   void cachePointer(int hotX, int hotY, int width, int height, byte[] andMask, byte[] xorMask, int bpp, int cacheIndex) throws ProtocolException;

   void restoreBits(int position, int width, int height, int x, int y) throws ProtocolException;

   void cacheBitmap(int cacheId, int cacheIndex, ImageData bitmap) throws ProtocolException;

   void cacheColourTable(int cacheIndex, ChannelEvent colourTable) throws ProtocolException;

   void onWindowOrder(int fieldsPresent, LittleEndianBuffer buffer);

   void setPalette(int count, byte[] red, byte[] green, byte[] blue);

   void setClip(CursorEvent bounds);

   void drawDstBlt(ClipboardEvent order);

   void cacheGlyph(SoundEvent glyph);

   void drawLineOrder(DisplayEvent order);

   void drawMemBlt(KeyboardEvent order);

   void drawPatternBlt(BitmapEvent order);

   void drawPolyline(SessionEvent order);

   void fillRectOrder(RedirectEvent order);

   void drawScrBlt(Cursor2 order);

   void drawGlyphIndex(Rc4State order) throws ProtocolException;

   void drawTriBlt(Counters order);

   void onPixelRows(byte[] data, int length, int width, int x, int y, int destWidth, int destHeight, int bytesPerPixel);

   void onBitmapRows(byte[] data, int length, int offset, int width, int height, int x, int y, int destWidth, int destHeight, int bytesPerPixel) throws ProtocolException;

   void putPixelsRaw(int[] data, int x, int y, int width, int height, int offset, int stride);
}
