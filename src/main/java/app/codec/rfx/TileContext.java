/*
 * Decoding state a BlockParser keeps across blocks: header properties, four 64x64 short tables and
 * a BitReader, passed to the tile decoder.
 */
package app.codec.rfx;

// Context for RFX tile decoding
public final class TileContext {
    int contextId;
    int flags;
    int colourConversion;
    int transform;
    int entropyAlgorithm;
    int quantType;
    int tileSize = 64;
    short[] tableY = new short[64 * 64];
    short[] tableCb = new short[64 * 64];
    short[] tableCr = new short[64 * 64];
    short[] tableAux = new short[64 * 64];
    BitReader entropyState = new BitReader();
}
