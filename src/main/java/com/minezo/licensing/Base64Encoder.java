/*
 * Encodes bytes as standard-alphabet Base64, turning each three-byte group into four characters
 * and padding a final group of one or two bytes with '='. The buffer method returns OVERFLOW when
 * fewer than four characters of room remain. It returns UNDERFLOW when the input is used up, or
 * when fewer than three bytes remain and endOfInput is false. The static helper sizes a buffer,
 * encodes in one call and returns the text.
 */
package com.minezo.licensing;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;

public class Base64Encoder {

	private static final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public Base64Encoder() {
		reset();
	}

	public CoderResult encode(ByteBuffer in, CharBuffer out, boolean endOfInput) {
		while(true) {
			if(in.remaining() < 1)
				return CoderResult.UNDERFLOW;

			// A partial group waits for endOfInput, so padding appears only at the very end.
			if(in.remaining() < 3 && !endOfInput)
				return CoderResult.UNDERFLOW;

			if(out.remaining() < 4)
				return CoderResult.OVERFLOW;

			int val = (in.get() & 0x0000ff) << 16;

			int strip = 0;

			// strip counts missing bytes. A lone byte 0x4D gives val 0x4D0000, the characters 'T'
			// and 'Q', and then "==", which makes "TQ==".
			if(in.remaining() == 0)
				strip++;
			else
				val += ((in.get() & 0x0000ff) << 8);

			if(in.remaining() == 0)
				strip++;
			else
				val += in.get() & 0x0000ff;

			out.put(chars.charAt((val & 0xfc0000) >> 18));
			out.put(chars.charAt((val & 0x03f000) >> 12));

			if(strip == 2)
				out.put("==");
			else {
				out.put(chars.charAt((val & 0x000fc0) >> 6));

				if(strip == 1)
					out.put("=");
				else
					out.put(chars.charAt(val & 0x00003f));
			}

			if(in.remaining() == 0)
				return CoderResult.UNDERFLOW;
		} 
	}

	public void reset() {
	}

	public static String encode(byte[] bytes) {
		ByteBuffer in = ByteBuffer.wrap(bytes);
		// For example, one byte gives 0 + 4 = 4 characters, enough for "TQ==".
		CharBuffer out = CharBuffer.allocate(bytes.length * 4 / 3 + 4);
		Base64Encoder enc = new Base64Encoder();

		enc.encode(in, out, true);
		out.flip();

		return out.toString();
	}
}
