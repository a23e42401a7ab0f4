package com.britenia.zanplayer.utils;

import java.io.ByteArrayOutputStream;

/**
 * Encodes octet arrays into Base64 strings (without padding).
 */
public class Base64Encoder {
	static String[] ALPHABET = { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/" };

	/**
	 * Encodes a block of octets into a base64 string.
	 * 
	 * @param bytes
	 *            The bytes to encode.
	 * @return The base64 encoded string.
	 */
	public static String encode(byte[] bytes) {
		return encodeTo(bytes, 0, bytes.length, null).toString();
	}

	/**
	 * Encodes a range of octets into the appending base64 string buffer.
	 * 
	 * @param bytes
	 *            The bytes.
	 * @param offset
	 *            The first byte of the range.
	 * @param length
	 *            The number of bytes in the range to encode.
	 * @param buff
	 *            The buffer to append the encoded bytes into. If null is passed
	 *            a buffer is created.
	 * @return The buffer with the encoded bytes appended to it.
	 */
	public static StringBuffer encodeTo(byte[] bytes, int offset, int length,
			StringBuffer buff) {
		// Output is unpadded Base64: each full 3-byte group becomes 4 characters.
		char[] alphabet = ALPHABET[0].toCharArray();

		if (null == buff)
			buff = new StringBuffer(bytes.length * 3 / 2);

		int i;
		// Covers only whole triples; i stops on the first leftover byte, which the branches below
		// handle.
		for (i = offset; i <= offset + length - 3; i += 3) {
			int bits = (bytes[i] & 0xFF) << 16 | (bytes[i + 1] & 0xFF) << 8
					| bytes[i + 2] & 0xFF;
			buff.append(alphabet[(bits >> 18) & 0x3F]);
			buff.append(alphabet[(bits >> 12) & 0x3F]);
			buff.append(alphabet[(bits >> 6) & 0x3F]);
			buff.append(alphabet[bits & 0x3F]);
		}

		// Two leftover bytes become 3 characters, e.g. "Ma" becomes "TWE". One leftover byte
		// becomes 2 characters. No '=' is appended.
		if (i == offset + length - 2) {
			int bits = (bytes[i] & 0xFF) << 16 | (bytes[i + 1] & 0xFF) << 8;
			buff.append(alphabet[(bits >> 18) & 0x3F]);
			buff.append(alphabet[(bits >> 12) & 0x3F]);
			buff.append(alphabet[(bits >> 6) & 0x3F]);
		} else if (i == offset + length - 1) {
			int bits = (bytes[i] & 0xFF) << 16;
			buff.append(alphabet[(bits >> 18) & 0x3F]);
			buff.append(alphabet[(bits >> 12) & 0x3F]);
		}

		return buff;
	}

	/**
	 * Decoding is not implemented; always returns an empty array.
	 * 
	 * @param string
	 *            The base64 string.
	 * @return An empty byte array.
	 */
	public static byte[] decode(String string) {

		return new byte[0];
	}

	/**
	 * Decoding is not implemented; writes nothing.
	 * 
	 * @param string
	 *            The base64 string.
	 * @param buff
	 *            The output buffer.
	 */
	public static void decodeTo(String string, ByteArrayOutputStream buff) {

	}

	/**
	 * Character lookup is not implemented; always returns 0.
	 * 
	 * @param ch
	 *            The character.
	 * @param lineNumber
	 *            The line number.
	 * @return Always 0.
	 */
	public static int charToIndex(char ch, int lineNumber) {

		return 0;
	}
}
