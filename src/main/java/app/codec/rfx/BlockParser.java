package app.codec.rfx;

import app.codec.ProtocolException;
import app.io.LittleEndianBuffer;
import com.privitra.graphics.Rect;

public final class BlockParser {


    // Members
    private FrameData frameData;
    private TileContext context;
    
    public BlockParser() {
        this.frameData = FrameData.getInstance();
        this.context = new TileContext();
    }
    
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
            int blockType = buffer.readUnsignedShort();
            int blockLen = buffer.readInt();
            
            if (blockLen == 0) { // return data up to this point
                break;
            }
            
            int blockEnd = buffer.getPosition() - 6 + blockLen;
            
            switch (blockType) {
                case tsRfxSync:
                    if (buffer.readInt() != 0xCACCACCA) {
                        throw new ProtocolException("Invalid magic for TS_RFX_SYNC");
                    }
                    if (buffer.readUnsignedShort() != 0x0100) {
                        throw new ProtocolException("Wrong version for RemoteFX");
                    }
                    break;
                    
                case tsRfxCodecVersions:
                    buffer.skip(4);
                    break;
                    
                case tsRfxChannels:
                    int numChannels = buffer.readUnsignedByte();
                    for (int i = 0; i < numChannels; i++) {
                        int channelId = buffer.readUnsignedByte();
                        int channelWidth = buffer.readUnsignedShort();
						int channelHeight = buffer.readUnsignedShort();
						System.out.println("Channel, id:" + channelId + " width:" + channelWidth + " height:" + channelHeight);
                    }
                    break;
                    
                case tsRfxContext:
                    buffer.skip(2);
                    context.codecId = buffer.readUnsignedByte();
                    context.scale = buffer.readUnsignedShort();
                    
                    int tmp = buffer.readUnsignedShort();
                    context.width = tmp & 0x07;
                    context.height = (tmp >> 3) & 0x03;
                    context.format = (tmp >> 5) & 0x0F;
                    context.bitsPerPixel = (tmp >> 9) & 0x0F;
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
            
            buffer.setPosition(blockEnd);
        }
    
        return frameData;
    }
    
    private void parseTileSet(LittleEndianBuffer buffer, TileContext context) {
        buffer.skip(6);
        
        int temp = buffer.readUnsignedShort();
        context.height = temp >>> 4 & 0x03;
        context.format = temp >>> 6 & 0x0F;
        context.bitsPerPixel = temp >>> 10 & 0x0F;
        context.flags = temp >>> 14 & 0x03;
        
        int numQuant = buffer.readUnsignedByte();
        buffer.skip(1);
        int numTiles = buffer.readUnsignedShort();
        buffer.skip(4);
        
        int[] quantization = new int[numQuant * 10];
        
        int quantVal;
        int index = 0;
        
        for (int i = 0; i < numQuant; i++) {
            quantVal = buffer.readUnsignedByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
            
            quantVal = buffer.readUnsignedByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
            
            quantVal = buffer.readUnsignedByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
            
            quantVal = buffer.readUnsignedByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
            
            quantVal = buffer.readUnsignedByte();
            quantization[index++] = quantVal & 0xf;
            quantization[index++] = quantVal >>> 4;
        }
        
        // Process tile data for each tile
        // Get tile buffers
        TileBuffer[] tiles = frameData.ensureTiles(numTiles);
        for (int i = 0; i < numTiles; i++) {
            TileBuffer tile = tiles[i];
            // Parse tile header
            buffer.skip(6);
            tile.quantIndex = buffer.readUnsignedByte();
            tile.blockCount = buffer.readUnsignedByte();
            tile.codecMode = buffer.readUnsignedByte();

            tile.originX = buffer.readUnsignedShort() * 64;   // xIdx
            tile.originY = buffer.readUnsignedShort() * 64;   // yIdx
            tile.flags = buffer.readUnsignedShort();
            tile.stride = buffer.readUnsignedShort();
            tile.length = buffer.readUnsignedShort();
            
            // Decode tile using RFX decoder
            RfxTileDecoder.decodeTile(
                context,
                buffer,
                quantization,
                tile.flags,
                tile.stride,
                tile.length,
                tile.pixels
            );
        }
    }
    
    private void parseChannels(LittleEndianBuffer buffer) {
        buffer.skip(2);
        buffer.skip(1);
        
        int numChannels = buffer.readUnsignedShort();
        Rect[] channelList = frameData.ensureChannels(numChannels);
        
        for (int i = 0; i < numChannels; i++) {
            Rect rect = channelList[i];
            rect.left = buffer.readUnsignedShort();
            rect.top = buffer.readUnsignedShort();
            rect.right = buffer.readUnsignedShort();
            rect.bottom = buffer.readUnsignedShort();
        }
        
        buffer.skip(4);
    }
}
