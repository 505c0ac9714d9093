/*
 * Decodes a planar-encoded image into ARGB pixels held in the pool's int buffer. decode reads a
 * 20-byte header of four plane sizes, a colour loss level and a subsampling flag. The Y, Cb, Cr
 * and alpha planes follow contiguously in that order, and expandRle expands them into the pool's
 * four byte buffers. A final loop converts each pixel to ARGB. The pool buffers are reused across
 * calls, so a result stays valid only until the next decode.
 */
package app.codec.rfx;

import app.io.LittleEndianBuffer;
import com.privitra.util.ByteUtils;
import java.util.Arrays;

public final class TileDecoder {
    
    /**
     * Produces width*height ARGB ints in row order; plane offsets index the buffer's backing array
     * starting at its current position.
     */
    public static final void decode(LittleEndianBuffer buffer, int width, int height, 
                                    BufferPool pool) {
        
        // Read plane byte counts
        int quantLumaSize = buffer.readInt();
        int quantCbSize = buffer.readInt();
        int quantCrSize = buffer.readInt();
        int alphaSize = buffer.readInt();
        int colourLossLevel = buffer.readByte();
        int chromaSubsampling = buffer.readByte();
        
        buffer.skip(2); // padding
        
        // Get current position in buffer for reading data
        byte[] data = buffer.getArray();
        
        int[] outputPixels = pool.ensureIntBuffer(width * height);
        
        // Calculate aligned dimensions
        int alignedWidth8 = align(width, 8);
        // Planes are allocated for the size rounded up to 8 columns and 2 rows; e.g. 13x7 gives
        // 16x8 = 128 bytes per plane.
        int alignedHeight2 = align(height, 2);
        
        // Allocate buffers for each component
        byte[] bufY = pool.ensureBuffer1(alignedWidth8 * alignedHeight2);
        byte[] bufCb = pool.ensureBuffer2(alignedWidth8 * alignedHeight2);
        byte[] bufCr = pool.ensureBuffer3(alignedWidth8 * alignedHeight2);
        byte[] bufAlpha = pool.ensureBuffer4(alignedWidth8 * alignedHeight2);
        
        // Determine sizes for each component
        int decodeSize = width * height; // Full size
        
        // Luma rows use the aligned width when chroma is subsampled
        int lumaDecodeSize = chromaSubsampling > 0 ? alignedWidth8 * height : decodeSize;
        
        // Calculate size for subsampled chroma
        int subsampledDecodeSize = chromaSubsampling > 0 ? 
            (alignedHeight2 >> 1) * (alignedWidth8 >> 1) : decodeSize;
        
        // Expand each component
        int offset = buffer.getPosition();
        // For a subsampled 13x7 image, Y expands 16*7 = 112 bytes, Cb and Cr 8*4 = 32 each, and
        // alpha always 13*7 = 91.
        expandRle(data, offset, quantLumaSize, bufY, lumaDecodeSize);
        
        offset += quantLumaSize;
        expandRle(data, offset, quantCbSize, bufCb, subsampledDecodeSize);
        
        offset += quantCbSize;
        expandRle(data, offset, quantCrSize, bufCr, subsampledDecodeSize);
        
        offset += quantCrSize;
        expandRle(data, offset, alphaSize, bufAlpha, decodeSize);
        
        // Calculate strides
        int yStride = align(width, 8);
        int uvStride = align(width, 8);
        
        // Color conversion to ARGB
        int xShift = colourLossLevel - 1; // Left shift value for the chroma planes
        
        int pixelIndex = 0;
        for (int y = 0; y < height; y++) {
            // Calculate offsets for current row
            int yOffset, cbOffset, crOffset;
            
            // Subsampled chroma rows are half the aligned width and each serves two image rows;
            // e.g. for width 13 and y 5, luma starts at 80 and chroma at 8*2 = 16.
            if (chromaSubsampling > 0) {
                // With chroma subsampling
                yOffset = y * yStride;
                cbOffset = (uvStride >> 1) * (y >> 1);
                crOffset = (y >> 1) * (uvStride >> 1);
            } else {
                // Without chroma subsampling
                yOffset = y * width;
                cbOffset = y * width;
                crOffset = y * width;
            }
            
            int alphaOffset = y * width;
            
            for (int x = 0; x < width; x++) {
                // Get luma and chroma values
                int yVal = bufY[yOffset] & 0xFF;
                // Chroma is shifted left by colour loss level minus one, then narrowed to a signed
                // byte so it acts as a signed offset; e.g. level 2 turns a stored 0x30 into 96.
                byte cbVal = (byte)((bufCb[cbOffset] & 0xFF) << xShift);
                byte crVal = (byte)(bufCr[crOffset] << xShift);

                // E.g. Y 100, Cb 20, Cr 10 gives R 110, G 110, B 70 before clamping.
                int rTemp = yVal + cbVal - crVal;
                int gTemp = yVal + crVal;
                int bTemp = yVal - cbVal - crVal;
                
                // Clamp to 0..255
                rTemp = rTemp < 0 ? 0 : (rTemp > 255 ? 255 : rTemp);
                gTemp = gTemp < 0 ? 0 : (gTemp > 255 ? 255 : gTemp);
                bTemp = bTemp < 0 ? 0 : (bTemp > 255 ? 255 : bTemp);
                
                // An empty alpha plane was filled with 0xFF, which makes every pixel opaque.
                int alpha = bufAlpha[alphaOffset + x] & 0xFF;
                
                // ARGB format
                int color = (alpha << 24) | (rTemp << 16) | (gTemp << 8) | bTemp;
                outputPixels[pixelIndex++] = color;

                // Update offsets using the subsampling flag
                yOffset += 1;             // Accessing luma is one-to-one
                // x % 2 is 1 only after odd columns, so pixels 0 and 1 share chroma sample 0,
                // pixels 2 and 3 share sample 1, and so on.
                cbOffset += (chromaSubsampling > 0) ? (x % 2) : 1;  // Increment only for every 2nd pixel if subsampling.
                crOffset += (chromaSubsampling > 0) ? (x % 2) : 1;
            }
        }
    }
    
    /**
     * Expands one plane to outSize bytes: empty input gives all 0xFF, input at least as long as
     * the output is copied raw, and shorter input is run-length decoded with the last four output
     * bytes stored literally at its end.
     */
    private static final void expandRle(byte[] inData, int inOffset, int inSize, 
                                         byte[] outData, int outSize) {
        // Bad bounds raise IllegalArgumentException before any array access.
        if (inOffset < 0 || inSize < 0 || inSize > inData.length - inOffset
                || outSize < 0 || outSize > outData.length) {
            throw new IllegalArgumentException("Plane data out of range");
        }
        final int inEnd = inOffset + inSize;
        
        if (inSize == 0) {
            // If no plane data, return 0xFF for all bytes
            Arrays.fill(outData, 0, outSize, (byte)0xFF);
        } else if (inSize < outSize) {
            // RLE decompression
            int outIndex = 0;
            
            while (outSize > 4) { // the last 4 bytes are stored raw
                if (inOffset >= inEnd) {
                    throw new IllegalArgumentException("Plane data truncated");
                }
                byte value = inData[inOffset++];
                
                // With five bytes left, the next byte is written as a literal so no run can reach
                // into the four raw tail bytes.
                if (outSize == 5) {
                    outData[outIndex++] = value;
                    outSize--;
                    continue;
                }
                
                // A repeated byte starts a run
                if (inOffset < inEnd && value == inData[inOffset]) {
                    // Two equal bytes start a run whose length byte counts those two; e.g. 07 07
                    // 03 writes 07 five times.
                    inOffset++;
                    if (inOffset >= inEnd) {
                        throw new IllegalArgumentException("Plane data truncated");
                    }
                    
                    int count;
                    final int Z_RAW_MAX = 0xFF;
                    
                    // Determine number of repeats
                    if ((inData[inOffset] & 0xFF) < Z_RAW_MAX) {
                        count = (inData[inOffset++] & 0xFF) + 2;
                    } else {
                        // The 0xFF escape means a four-byte count follows, read with
                        // ByteUtils.readInt and used without adding 2.
                        inOffset++;
                        if (inEnd - inOffset < 4) {
                            throw new IllegalArgumentException("Plane data truncated");
                        }
                        count = ByteUtils.readInt(inData, inOffset);
                        inOffset += 4;
                    }
                    
                    if (count < 0 || count > outSize) {
                        throw new IllegalArgumentException("Run length out of range");
                    }
                    
                    // Repeat the value count times
                    Arrays.fill(outData, outIndex, outIndex + count, value);
                    outIndex += count;
                    outSize -= count;
                } else {
                    outData[outIndex++] = value;
                    outSize--;
                }
            }
            
            // Copy remaining bytes
            if (outIndex > outData.length - 4 || inEnd - inOffset < 4) {
                throw new IllegalArgumentException("Plane data out of range");
            }
            for (int i = 0; i < 4; i++) {
                outData[outIndex++] = inData[inOffset++];
            }
        } else {
            // No RLE compression
            System.arraycopy(inData, inOffset, outData, 0, outSize);
        }
    }
    
    /**
     * Rounds up to a multiple of alignment, which must be a power of two for the mask to work;
     * e.g. align(13, 8) = 20 & ~7 = 16.
     */
    private static final int align(int value, int alignment) {
        return ((value) + (alignment - 1)) & ~(alignment - 1);
    }
}
