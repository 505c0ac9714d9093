/*
 * Walks a byte span of a RemoteFX stream as a series of blocks, each headed by a two-byte type and
 * a four-byte length. It fills the shared FrameData with region rectangles and decoded tiles.
 * parseBlocks dispatches on the type, sending region blocks to parseChannels and tile-set blocks
 * to parseTileSet. parseTileSet unpacks the quantization tables and then hands each tile to
 * RfxTileDecoder. The TileContext filled by a context block lives as long as the parser, and
 * tile-set blocks overwrite part of it.
 */
package app.codec.rfx;

import app.core.error.ProtocolException;
import app.io.LittleEndianBuffer;
import android.graphics.Rect;

public final class BlockParser {


    // Members
    private FrameData frameData;
    private TileContext context;
    
    public BlockParser() {
        // FrameData is a shared singleton, so every parser writes into the same object and the
        // next parse overwrites a returned result.
        this.frameData = FrameData.getInstance();
        this.context = new TileContext();
    }
    
    /**
     * numBlocks acts as a byte count: parsing stops when the position reaches the start plus
     * numBlocks, or at the first zero-length block.
     */
    public final FrameData parseBlocks(LittleEndianBuffer buffer, int numBlocks) throws ProtocolException {
        final int tsRfxSync = 0xCCC0;             // TS_RFX_SYNC
        final int tsRfxCodecVersions = 0xCCC1;
        final int tsRfxChannels = 0xCCC2;
        final int tsRfxContext = 0xCCC3;
        final int tsRfxFrameBegin = 0xCCC4;
        final int tsRfxFrameEnd = 0xCCC5;
        final int tsRfxRegion = 0xCCC6;
        final int tsRfxTileSet = 0xCCC7;


        
        int bufferEnd = buffer.getPosition() + numBlocks;
        
        while (buffer.getPosition() < bufferEnd) {
            int blockType = buffer.readShort();
            int blockLen = buffer.readInt();
            
            // A zero length would put blockEnd before the header and the same block would be
            // reread forever, so whatever was filled so far is returned.
            if (blockLen == 0) { // return data up to this point
                break;
            }
            
            // blockLen includes the six header bytes already read; e.g. a header at 100 with
            // blockLen 12 leaves the position at 106 and gives blockEnd 112.
            int blockEnd = buffer.getPosition() - 6 + blockLen;
            
            switch (blockType) {
                case tsRfxSync:
                    // A wrong magic or a version other than 0x0100 rejects the whole frame.
                    if (buffer.readInt() != 0xCACCACCA) {
                        throw new ProtocolException("Invalid magic for TS_RFX_SYNC");
                    }
                    if (buffer.readShort() != 0x0100) {
                        throw new ProtocolException("Wrong version for RemoteFX");
                    }
                    break;
                    
                case tsRfxCodecVersions:
                    buffer.skip(4);
                    break;
                    
                case tsRfxChannels:
                    // Channel sizes are only logged and nothing from this block is stored.
                    int numChannels = buffer.readByte();
                    for (int i = 0; i < numChannels; i++) {
                        int channelId = buffer.readByte();
                        int channelWidth = buffer.readShort();
						int channelHeight = buffer.readShort();
						System.out.println("Channel, id:" + channelId + " width:" + channelWidth + " height:" + channelHeight);
                    }
                    break;
                    
                case tsRfxContext:
                    buffer.skip(2);
                    context.contextId = buffer.readByte();
                    context.tileSize = buffer.readShort();
                    
                    // The properties short packs flags in bits 0-2, colour conversion in bits 3-4,
                    // transform in bits 5-8 and entropy algorithm in bits 9-12; e.g. 0x0440 gives
                    // transform 2 and entropy algorithm 2.
                    int tmp = buffer.readShort();
                    context.flags = tmp & 0x07;
                    context.colourConversion = (tmp >> 3) & 0x03;
                    context.transform = (tmp >> 5) & 0x0F;
                    context.entropyAlgorithm = (tmp >> 9) & 0x0F;
                    break;
                    
                case tsRfxFrameBegin:
                    buffer.skip(10);
                    break;
                    
                case tsRfxFrameEnd:
                    buffer.skip(2);
                    break;
                    
                case tsRfxRegion:
                    parseChannels(buffer);
                    break;
                    
                case tsRfxTileSet:
                    parseTileSet(buffer , context);
                    break;
                    
                default:
                    System.out.println(String.format("unknown blockType 0x%X", blockType));
                    break;
            }
            
            // Seeking to blockEnd skips any unread trailing fields and the bodies of unknown block
            // types.
            buffer.setPosition(blockEnd);
        }
    
        return frameData;
    }
    
    private void parseTileSet(LittleEndianBuffer buffer, TileContext context) {
        buffer.skip(6);
        
        int temp = buffer.readShort();
        // Tile-set properties sit at different bits than in the context block and overwrite those
        // context values: colour conversion 4-5, transform 6-9, entropy 10-13, quantization type
        // 14-15.
        context.colourConversion = temp >>> 4 & 0x03;
        context.transform = temp >>> 6 & 0x0F;
        context.entropyAlgorithm = temp >>> 10 & 0x0F;
        context.quantType = temp >>> 14 & 0x03;
        
        int numQuant = buffer.readByte();
        buffer.skip(1);
        int numTiles = buffer.readShort();
        buffer.skip(4);
        
        // Each quantization entry is five bytes holding ten four-bit values, low nibble first, so
        // entry i fills indices i*10 to i*10+9; e.g. byte 0x6A yields 10 then 6.
        int[] quantization = new int[numQuant * 10];
        
        int quantVal;
        int index = 0;
        
        for (int i = 0; i < numQuant; i++) {
            quantVal = buffer.readByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
            
            quantVal = buffer.readByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
            
            quantVal = buffer.readByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
            
            quantVal = buffer.readByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
            
            quantVal = buffer.readByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
        }
        
        // Process tile data for each tile
        // Get tile buffers
        TileBuffer[] tiles = frameData.ensureTiles(numTiles);
        // Tile objects may be reused from an earlier frame, so their fields and pixels are
        // overwritten in place.
        for (int i = 0; i < numTiles; i++) {
            TileBuffer tile = tiles[i];
            // Parse tile header
            buffer.skip(6);
            tile.quantIdxY = buffer.readByte();
            tile.quantIdxCb = buffer.readByte();
            tile.quantIdxCr = buffer.readByte();

            // Positions arrive as 64-pixel grid indices; e.g. xIdx 3 gives originX 192.
            tile.originX = buffer.readShort() * 64;   // xIdx
            tile.originY = buffer.readShort() * 64;   // yIdx
            tile.yLen = buffer.readShort();
            tile.cbLen = buffer.readShort();
            tile.crLen = buffer.readShort();
            
            // Decode tile using RFX decoder
            RfxTileDecoder.decodeTile(
                context,
                buffer,
                quantization, tile.quantIdxY, tile.quantIdxCb, tile.quantIdxCr,
                tile.yLen,
                tile.cbLen,
                tile.crLen,
                tile.pixels
            );
        }
    }
    
    /**
     * Reads a region block: three skipped bytes, a rectangle count, four shorts per rectangle
     * written into left, top, right and bottom, then four trailing bytes.
     */
    private void parseChannels(LittleEndianBuffer buffer) {
        buffer.skip(2);
        buffer.skip(1);
        
        int numChannels = buffer.readShort();
        // The array may be longer than numChannels, so readers should stop at getChannelCount.
        Rect[] channelList = frameData.ensureChannels(numChannels);
        
        for (int i = 0; i < numChannels; i++) {
            Rect rect = channelList[i];
            rect.left = buffer.readShort();
            rect.top = buffer.readShort();
            rect.right = buffer.readShort();
            rect.bottom = buffer.readShort();
        }
        
        buffer.skip(4);
    }
}
