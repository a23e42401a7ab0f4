package com.britenia.zanplayer.utils;

/**
 * Helper class that provides functions to convert between building blocks of
 * hexadecimal strings and individual units of numbers and characters
 */
public class HexUtils {

	/**
	 * An array containing the constants 0x0 through 0xF mapped to their ASCII
	 * symbols.
	 */
	protected static final char[] HEX_DIGITS = {
	// Constants 0x0 through 0xF mapped to their ASCII symbols
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
			'D', 'E', 'F' };

	/**
	 * Encodes given data into a string of hexadecimal characters.
	 * 
	 * @param data
	 *            Data to convert into hexadecimal characters
	 * @param nCount
	 *            Maximum number of bytes to convert
	 * @return A string of hexadecimal digits representing the given data
	 */
	public static String toHexString(byte[] data, int nCount) {

		// Hexadecimal string to be returned
		char[] hexString = new char[data.length * 2];

		for (int i = 0; i < data.length && i < nCount; ++i) {
			// Masking with 0xff turns negative bytes into 0..255, e.g. (byte) 0x3C gives "3C" and
			// (byte) -1 gives "FF".
			int translation = (data[i] & 0xff);
			int position = i * 2;

			// Get the high-order nibble
			hexString[position] = HEX_DIGITS[translation >>> 4];

			// Get the low-order nibble
			hexString[position + 1] = HEX_DIGITS[translation & 0x0f];
		}
		return new String(hexString, 0, Math.max(0, Math.min(data.length, nCount)) * 2);
	}

	/**
	 * Counts the bytes before the first zero byte.
	 * 
	 * @param buff
	 *            The zero terminated byte buffer
	 * @return The number of bytes before the terminator
	 */
	public static int getStringLength(byte[] buff) {

		int i = 0;
		int length = 0;

		// With no zero byte the whole array length is returned.
		for (i = 0; i < buff.length; i++) {

			if (buff[i] != 0)
				++length;
			else
				break;
		}
		return length;
	}
}
