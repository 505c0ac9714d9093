package rdp.model;

import app.io.LittleEndianBuffer;
import rdp.ProtocolException;
import rdp.graphics.PointerShape;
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

   void onSurfaceUpdate(int first, int second, int third, int fourth, int fifth) throws ProtocolException;

   void onPointerUpdate(int first, int second, PointerShape shape) throws ProtocolException;

   void onChannelEvent(int channel, ChannelEvent event) throws ProtocolException;

   void onRawPacket(int type, LittleEndianBuffer buffer);

   void onKeyData(int type, byte[] first, byte[] second, byte[] third);

   void onCursorEvent(CursorEvent event);

   void onClipboardEvent(ClipboardEvent event);

   void onSoundEvent(SoundEvent event);

   void onDisplayEvent(DisplayEvent event);

   void onKeyboardEvent(KeyboardEvent event);

   void onBitmapEvent(BitmapEvent event);

   void onSessionEvent(SessionEvent event);

   void onRedirectEvent(RedirectEvent event);

   void onCursorState(Cursor2 cursor);

   void onRc4State(Rc4State state) throws ProtocolException;

   void onCounters(Counters counters);

   void onRawBitmap(byte[] data, int first, int second, int third, int fourth, int fifth, int sixth, int seventh);

   void onBlockData(byte[] data, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth) throws ProtocolException;

   void onIntArrayData(int[] data, int first, int second, int third, int fourth, int fifth, int sixth);
}
