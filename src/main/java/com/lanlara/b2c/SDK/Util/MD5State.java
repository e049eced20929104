package com.lanlara.b2c.SDK.Util;

class MD5State {
  public MD5State() {
		state = new int[4];
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	/**
	 * New MD5State from old
	 */
	public MD5State(MD5State from) {
		this();

		int i;

		for (i = 0; i < buffer.length; i++) {
			buffer[i] = from.buffer[i];
		}
		for (i = 0; i < state.length; i++) {
			state[i] = from.state[i];
		}
		count = from.count;
	}

	/*
	 * ////////////////////////////////////////////////////////////// //// Data
	 * Items
	 */

	// 512 bit input buffer = 64 bytes (16 ints)
	byte[] buffer = new byte[64];

	// 4 32-bit words (interim result)
	int[] state;

	// running input count
	long count = 0;
	
}
