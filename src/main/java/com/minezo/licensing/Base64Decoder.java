/*
 * Decodes standard-alphabet Base64 text into bytes, turning each group of four characters into up
 * to three bytes. The buffer method works group by group. It returns OVERFLOW when fewer than
 * three output bytes are free, a one-character malformed result for a character outside the
 * alphabet, and UNDERFLOW otherwise. The static helper wraps a String, decodes it in one call and
 * returns only the bytes produced.
 */
package com.minezo.licensing;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;
import java.util.Arrays;

public class Base64Decoder {

	private static final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public Base64Decoder() {
		reset();
	}

	public CoderResult decode(CharBuffer in, ByteBuffer out, boolean endOfInput) {
		// Only whole four-character groups are read, so a tail shorter than four characters stays
		// unread in the buffer.
		while(in.remaining() >= 4) {
			if(out.remaining() < 3)
				return CoderResult.OVERFLOW;

			int i = chars.indexOf(in.get());
			if(i == -1)
				return CoderResult.malformedForLength(1);

			// Each character adds six bits to a 24-bit value. For "TWFu", T=19, W=22, F=5 and u=46
			// give the bytes 0x4D 0x61 0x6E.
			int val = i << 18;

			i = chars.indexOf(in.get());
			if(i == -1)
				return CoderResult.malformedForLength(1);

			val += i << 12;

			// Counts '=' padding characters, and each one drops one trailing byte from the output.
			int strip = 0;

			char c = in.get();
			if(c != '=') {
				i = chars.indexOf(c);
				if(i == -1)
					return CoderResult.malformedForLength(1);

				val += i << 6;
			}
			else
				strip++;

			c = in.get();
			if(c != '=') {
				i = chars.indexOf(c);
				if(i == -1)
					return CoderResult.malformedForLength(1);

				val += i;
			}
			else
				strip++;


			out.put((byte) ((val & 0xff0000) >> 16));

			// One '=' yields two bytes and two '=' yield one.
			if(strip < 2) {
				out.put((byte) ((val & 0x00ff00) >> 8));

				if(strip < 1)
					out.put((byte) (val & 0x0000ff));
			} 
		}

		return CoderResult.UNDERFLOW;
	}

	public void reset() {
	}

	public static byte[] decode(String in) {
		CharBuffer inBuf = CharBuffer.wrap(in);
		// The input length is always more than the three quarters of it that decoding needs.
		ByteBuffer out = ByteBuffer.allocate(in.length());
		Base64Decoder dec = new Base64Decoder();

		dec.decode(inBuf, out, true);
		out.flip();

		// Copies out only the decoded bytes, since the backing array is larger.
		return Arrays.copyOf(out.array(), out.limit());
	}
}
