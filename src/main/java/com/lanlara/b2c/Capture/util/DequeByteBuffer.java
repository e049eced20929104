/*
 * Implements a byte FIFO on one growable array, with the live bytes in the range [mStart, mEnd):
 * bytes are appended at mEnd and consumed from mStart. Appends grow the array one chunk at a time,
 * and every pop trims whole chunks beyond one spare chunk at either end, so memory use follows the
 * queued data.
 */
package com.lanlara.b2c.Capture.util;

public class DequeByteBuffer {
    
    public DequeByteBuffer() {
        mChunkSize = DEFAULT_CHUNK_SIZE;
        init();
    }
    
    public DequeByteBuffer(int chunkSize) {
        
        if (chunkSize == 0) {
            throw new IllegalArgumentException("Chunk size cannot be zero");
        }
        
        mChunkSize = chunkSize;
        init();
    }
    
    /**
     * Three chunks, with start and end at the beginning of the middle chunk, leave one chunk of
     * space before the data and two after it.
     */
    private void init() {
        mBuffer = new byte[mChunkSize * 3];
        mStart = mEnd = mChunkSize;
    }
    
    private void trimBuffer() {
        
        // Integer division already floors; subtracting one keeps one whole chunk of headroom. With
        // chunk size 10 and mStart 25, chunksBack is 1, so the first 10 bytes are dropped and both
        // indices shift down by 10.
        int chunksBack = (int) Math.floor((mStart / mChunkSize)) - 1;
        // The same rule applies to the tail: length 30 and mEnd 5 give 25/10 - 1 = 1, so the array
        // shrinks to 20 and still leaves 15 free bytes after the data.
        int chunksFront = (int) Math.floor(((mBuffer.length - mEnd) / mChunkSize)) - 1;
        
        if (chunksBack > 0) {
            // There are unused chunks in front.
            int offsetInBytes = chunksBack * mChunkSize;
            
            byte[] newData = new byte[mBuffer.length - offsetInBytes];
            System.arraycopy(mBuffer, offsetInBytes, newData, 0, mBuffer.length - offsetInBytes);
            mBuffer = newData;
            mStart -= offsetInBytes;
            mEnd -= offsetInBytes;
        }
        
        if (chunksFront > 0) {
            // There are unused chunks in back
            int sizeInBytes = chunksFront * mChunkSize;
            
            byte[] newData = new byte[mBuffer.length - sizeInBytes];
            System.arraycopy(mBuffer, 0, newData, 0, mBuffer.length - sizeInBytes);
            mBuffer = newData;
        }
    }
    
    private void extendBufferBack() {
        // Add chunk on back
        byte[] newData = new byte[mBuffer.length + mChunkSize];
        System.arraycopy(mBuffer, 0, newData, 0, mBuffer.length);
        mBuffer = newData;
    }
    
    public void pushBack(byte ch) {
        // Grows by one chunk per pass until mEnd is inside the array.
        while (mEnd >= mBuffer.length) {
            extendBufferBack();
        }
        
        mBuffer[mEnd++] = ch;
    }
    
    public void pushBack(byte[] ch, int offset, int length) {
        
        while (mBuffer.length < mEnd + length) {
            extendBufferBack();
        }
        
        System.arraycopy(ch, offset, mBuffer, mEnd, length);
        mEnd += length;
    }
    
    /**
     * Throws when the queue is empty; otherwise returns the oldest byte.
     */
    public byte popFront() {
        
        if (mStart >= mEnd) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        byte ch = mBuffer[mStart];
        mStart++;
        trimBuffer();
        
        return ch;
    }
    
    public void popFront(byte[] ch, int offset, int length) {
        
        // Either copies exactly length bytes or throws without consuming anything.
        if (mStart + length > mEnd) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        System.arraycopy(mBuffer, mStart, ch, offset, length);
        mStart += length;
        trimBuffer();
    }
    
    @Override
    public String toString() {
        String result = "[" + mStart + "," + mEnd + "]" + " (length = " + mBuffer.length + ")";
        result += "\n";
        for (int i = mStart; i < mEnd; i++) {
            result += (i - mStart) + ")" + " " + mBuffer[i] + "\n";
        }
        return result;
    }
    
    public int length() {
        return mEnd - mStart;
    }
    
    /**
     * The index is relative to mStart, and the signed byte is cast straight to char, so a byte of
     * 0x80 becomes the char 0xFF80.
     */
    public char charAt(int index) {
        if (mStart + index >= mEnd) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        return (char) mBuffer[mStart + index];
    }
    
    private byte[] mBuffer;
    private int mStart;
    private int mEnd;
    private int mChunkSize;
    private static final int DEFAULT_CHUNK_SIZE = 1000000;
    private static final String TAG = "DequeByteBuffer";
}
