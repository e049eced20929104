/*
 * Reuses direct ByteBuffers to hold copies of byte arrays. copy takes the first slot not marked in
 * use and grows the list when all are taken, while freeBuffer only clears the flag, so the slot
 * and its memory stay for the next copy. Slots are never removed.
 */
package com.lanlara.b2c.Capture.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BufferPool
{
    public class Buffer
    {
        public ByteBuffer nativeBuffer;
        public boolean isUsed;
    }
    
    public BufferPool()
    {
        mBuffers = new ArrayList<Buffer>();
    }

    public void freeBuffer(Buffer buffer)
    {
        buffer.isUsed = false;
    }
    
    public Buffer copy(byte[] arr)
    {
        if (null == arr)
        {
            return null;
        }
        
        // Find available buffer
        Buffer buffer = null;
        for (Buffer b : mBuffers)
        {
            if (!b.isUsed)
            {
                buffer = b;
                break;
            }
        }
        
        // Add another buffer if needed
        if (null == buffer)
        {
            Buffer newBuf = new Buffer();
            buffer = newBuf;
            mBuffers.add(newBuf);
        }
        
        buffer.isUsed = true;
        
        // After clear the limit equals the capacity, so this reallocates only when the capacity is
        // too small; a 100-byte slot serves a 40-byte copy, but a 150-byte copy replaces it.
        if (null == buffer.nativeBuffer || buffer.nativeBuffer.limit() < arr.length)
        {
            // Allocate a larger buffer if the existing one is too small.
            buffer.nativeBuffer = null;
            buffer.nativeBuffer = ByteBuffer.allocateDirect(arr.length);
        }
        
        // Copy data
        buffer.nativeBuffer.clear();
        // The buffer is returned with its position at arr.length, not flipped.
        buffer.nativeBuffer.put(arr);
        
        return buffer;
    }
    
    private ArrayList<Buffer> mBuffers;
    private static final String TAG = "BufferPool";
}
