package app.codec.rfx;

public final class BufferPool {
    private byte[] buffer1, buffer2, buffer3, buffer4;
    private int buffer1Length, buffer2Length, buffer3Length, buffer4Length;
    private int[] intBuffer;
    private int intBufferLength;
    
    // Shared instance
    private static BufferPool instance = new BufferPool();
    public static BufferPool getInstance() {
        return instance;
    }
    
    private BufferPool() {}
    
    public final int[] getIntBuffer() {
        return intBuffer;
    }
    
    public final int getIntBufferLength() {
        return intBufferLength;
    }
    
    final int[] ensureIntBuffer(int size) {
        if (intBuffer == null || intBuffer.length < size) {
            intBuffer = new int[size];
        }
        intBufferLength = size;
        return intBuffer;
    }
    
    /**
     * Ensures buffer1 is at least the given size and returns it.
     */
    final byte[] ensureBuffer1(int size) {
        if (buffer1 == null || buffer1.length < size) {
            buffer1 = new byte[size];
        }
        buffer1Length = size;
        return buffer1;
    }
    
    /**
     * Ensures buffer2 is at least the given size and returns it.
     */
    final byte[] ensureBuffer2(int size) {
        if (buffer2 == null || buffer2.length < size) {
            buffer2 = new byte[size];
        }
        buffer2Length = size;
        return buffer2;
    }
    
    /**
     * Ensures buffer3 is at least the given size and returns it.
     */
    final byte[] ensureBuffer3(int size) {
        if (buffer3 == null || buffer3.length < size) {
            buffer3 = new byte[size];
        }
        buffer3Length = size;
        return buffer3;
    }
    
    /**
     * Ensures buffer4 is at least the given size and returns it.
     */
    final byte[] ensureBuffer4(int size) {
        if (buffer4 == null || buffer4.length < size) {
            buffer4 = new byte[size];
        }
        buffer4Length = size;
        return buffer4;
    }
}
