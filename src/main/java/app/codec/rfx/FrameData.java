/*
 * Holds the per-frame output of BlockParser in one shared singleton: region rectangles and tile
 * buffers. The ensure methods reuse the existing arrays when they are large enough. Otherwise they
 * replace them with new arrays of fresh objects, discarding earlier contents. Either way they
 * record the requested size as the count. An array can therefore be longer than its count, so
 * readers should stop at getChannelCount or getTileCount.
 */
package app.codec.rfx;

import android.graphics.Rect;

public final class FrameData {
    // Shared instance
    private static FrameData instance = new FrameData();
    private FrameData() {}
    public static FrameData getInstance() {
        return instance;
    }
    
    // Channel data
    private Rect[] channels;
    private int channelCount;
    
    // Tile data
    private TileBuffer[] tiles;
    private int tileCount;

    final Rect[] ensureChannels(int size) {
        if (channels == null || channels.length < size) {
            channels = new Rect[size];
            for (int i = 0; i < size; i++) {
                channels[i] = new Rect();
            }
        }
        channelCount = size;
        return channels;
    }
    
    final TileBuffer[] ensureTiles(int size) {
        if (tiles == null || tiles.length < size) {
            tiles = new TileBuffer[size];
            for (int i = 0; i < size; i++) {
                tiles[i] = new TileBuffer();
            }
        }
        tileCount = size;
        return tiles;
    }
    
    public final int getChannelCount() {
        return channelCount;
    }
    
    public final int getTileCount() {
        return tileCount;
    }
    
    public final Rect[] getChannels() {
        return channels;
    }
    
    public final TileBuffer[] getTiles() {
        return tiles;
    }
}
