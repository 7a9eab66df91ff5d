/*
 * Static helpers for building frames: password padding and the 8-bit checksum.
 */
package com.evritix.ebike.protocal;

import java.util.Arrays;

public class Tools {
	/**
	 * Pads to eight 0x20 bytes and keeps each char's low 8 bits; input longer than eight chars
	 * throws.
	 */
	public static byte[] normalizePassword(String passwd) {
		byte[] rval = new byte[8];
		
		Arrays.fill(rval, (byte) 0x20);
		for (int i = 0; i < passwd.length(); ++i) {
			rval[i] = (byte) passwd.charAt(i);
		}
		
		return rval;
	}

	public final static byte sum(byte... all) {
		return sum(all, 0, all.length - 1);
	}

	/**
	 * Adds indices from through to inclusive and keeps the low 8 bits.
	 */
	public final static byte sum(byte[] body, int from, int to) {
		int rval = body[from];
		for (int i = from + 1; i <= to; ++i) {
			rval += body[i] & 0xFF;
		}

		return (byte) rval;
	}
}
