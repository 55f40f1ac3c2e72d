/*
 * Wraps Android Base64 and returns the encoded bytes as a char array that includes line breaks.
 */
package com.dormedor.ev1886.common;

import android.util.Base64;

/**
 * Base64 in lines of 76 characters.
 */
public class Base64Coder {

	public static char[] encodeLines(byte[] in) {
		// DEFAULT breaks the output into lines of 76 characters.
		return Base64.encodeToString(in, Base64.DEFAULT).toCharArray();
	}
}
