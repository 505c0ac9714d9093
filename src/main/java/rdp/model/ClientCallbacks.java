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
 * take unnamed int arguments, so the argument order used by the caller is the whole contract and
 * implementations must follow it exactly.
 */
public interface ClientCallbacks {
   void onConnected();

   void onDisconnect();

   void onClipboardSync();

   void onSessionEnd();

   /**
    * An implementation may reject a depth by throwing ProtocolException.
    */
   void onColourDepth(int depth) throws ProtocolException;

   void onResize();

   void onCursorMove(int x, int y);

   void onFlush();

   void onScreenRect(int first, int second, int third, int fourth, int fifth);

   void onBitmapData(int first, int second, int third, int fourth, byte[] data, byte[] extra, int fifth, int sixth) throws ProtocolException;

   void onRectBuffer(int first, int second, int third, int fourth, int fifth) throws ProtocolException;

   void onPointerUpdate(int first, int second, ImageData shape) throws ProtocolException;

   void onChannelEvent(int channel, ColourTable event) throws ProtocolException;

   void onRawPacket(int type, LittleEndianBuffer buffer);

   void onKeyData(int type, byte[] first, byte[] second, byte[] third);

   void setClip(OrderBounds event);

   void drawGlyphRun(DstBltOrder event);

   void cacheBrush(CachedGlyph event);

   void drawLineOrder(LineToOrder event);

   void drawMemBlt(MemBltOrder event);

   void drawPatternBlt(PatBltOrder event);

   void drawPolyline(PolylineOrder event);

   void fillRectOrder(OpaqueRectOrder event);

   void drawMemBltExt(ScrBltOrder cursor);

   void drawOrders(GlyphIndexOrder state) throws ProtocolException;

   void drawTriBlt(Mem3BltOrder counters);

   void onPixelRows(byte[] data, int first, int second, int third, int fourth, int fifth, int sixth, int seventh);

   void onBitmapRows(byte[] data, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth) throws ProtocolException;

   void putPixelsRaw(int[] data, int first, int second, int third, int fourth, int fifth, int sixth);
}
