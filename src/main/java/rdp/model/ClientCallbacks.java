package rdp.model;

import app.io.LittleEndianBuffer;
import app.core.error.ProtocolException;
import rdp.core.protocol.codec.ImageData;
import app.crypto.PatBltOrder;
import app.crypto.ColourTable;
import app.crypto.DstBltOrder;
import app.crypto.Mem3BltOrder;
import app.crypto.ScrBltOrder;
import app.crypto.OrderBounds;
import app.crypto.LineToOrder;
import app.crypto.MemBltOrder;
import app.crypto.OpaqueRectOrder;
import app.crypto.GlyphIndexOrder;
import app.crypto.PolylineOrder;
import app.crypto.CachedGlyph;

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

   void cacheColourTable(int cacheIndex, ColourTable colourTable) throws ProtocolException;

   void onWindowOrder(int fieldsPresent, LittleEndianBuffer buffer);

   void setPalette(int count, byte[] red, byte[] green, byte[] blue);

   void setClip(OrderBounds bounds);

   void drawDstBlt(DstBltOrder order);

   void cacheGlyph(CachedGlyph glyph);

   void drawLineOrder(LineToOrder order);

   void drawMemBlt(MemBltOrder order);

   void drawPatternBlt(PatBltOrder order);

   void drawPolyline(PolylineOrder order);

   void fillRectOrder(OpaqueRectOrder order);

   void drawScrBlt(ScrBltOrder order);

   void drawGlyphIndex(GlyphIndexOrder order) throws ProtocolException;

   void drawTriBlt(Mem3BltOrder order);

   void onPixelRows(byte[] data, int length, int width, int x, int y, int destWidth, int destHeight, int bytesPerPixel);

   void onBitmapRows(byte[] data, int length, int offset, int width, int height, int x, int y, int destWidth, int destHeight, int bytesPerPixel) throws ProtocolException;

   void putPixelsRaw(int[] data, int x, int y, int width, int height, int offset, int stride);
}
