/*
 * Holds the running state of an MD5 computation: four chaining words set to the standard MD5
 * initial values, a 64-byte block buffer and a count. The copy constructor duplicates all three,
 * so the copy can continue independently.
 */
package com.lanlara.b2c.Capture.util;

class MD5State {
    public MD5State() {
        buffer = new byte[64];
        count = 0;
        state = new int[4];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }
    
    public MD5State(MD5State from) {
        this();
        
        int i;
        
        for (i = 0; i < buffer.length; i++)
            buffer[i] = from.buffer[i];
        
        for (i = 0; i < state.length; i++)
            state[i] = from.state[i];
        
        count = from.count;
    }
    
    int[] state;
    long count;
    byte[] buffer;
}
