package app.io;

import com.google.common.io.BaseEncoding;

/**
 * Writes bytes as hexadecimal text, two upper-case digits a byte (as certificate digests are
 * written), through Guava's base16 encoding.
 */
public class HexEncoder {

	private static final HexEncoder INSTANCE = new HexEncoder();

	public static HexEncoder getInstance() {
		return INSTANCE;
	}

	public String encode(byte[] bytes) {
		return BaseEncoding.base16().encode(bytes);
	}
}
