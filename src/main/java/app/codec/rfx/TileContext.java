package app.codec.rfx;

// Context for RFX tile decoding
public final class TileContext {
    int codecId;
    int width;
    int height;
    int format;
    int bitsPerPixel;
    int flags;
    int scale = 64;
    short[] tableY = new short[64 * 64];
    short[] tableCb = new short[64 * 64];
    short[] tableCr = new short[64 * 64];
    short[] tableAux = new short[64 * 64];
    BitReader entropyState = new BitReader();
}
