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

   void onChannelEvent(int channel, ChannelEvent event) throws ProtocolException;

   void onRawPacket(int type, LittleEndianBuffer buffer);

   void onKeyData(int type, byte[] first, byte[] second, byte[] third);

   void setClip(CursorEvent event);

   void drawGlyphRun(ClipboardEvent event);

   void cacheBrush(SoundEvent event);

   void drawLineOrder(DisplayEvent event);

   void drawMemBlt(KeyboardEvent event);

   void drawPatternBlt(BitmapEvent event);

   void drawPolyline(SessionEvent event);

   void fillRectOrder(RedirectEvent event);

   void drawMemBltExt(Cursor2 cursor);

   void drawOrders(Rc4State state) throws ProtocolException;

   void drawTriBlt(Counters counters);

   void onPixelRows(byte[] data, int first, int second, int third, int fourth, int fifth, int sixth, int seventh);

   void onBitmapRows(byte[] data, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth) throws ProtocolException;

   void putPixelsRaw(int[] data, int first, int second, int third, int fourth, int fifth, int sixth);
}
