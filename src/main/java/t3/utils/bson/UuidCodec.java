package t3.utils.bson;

import java.util.Locale;

import com.google.common.io.BaseEncoding;

/**
 * Converts between the text of a UUID, 32 hex digits with or without the hyphens of the
 * 8-4-4-4-12 form, and its 16 bytes.
 */
public class UuidCodec {

	/**
	 * @throws IllegalArgumentException when the text is no UUID
	 */
	public byte[] decode(String text) {
		String hex = text;
		if (text.length() == 36) {
			if (text.charAt(8) != '-' || text.charAt(13) != '-' || text.charAt(18) != '-' || text.charAt(23) != '-') {
				throw new IllegalArgumentException("Not a UUID: " + text);
			}
			hex = text.replace("-", "");
		}
		if (hex.length() != 32) {
			throw new IllegalArgumentException("Not a UUID: " + text);
		}
		return BaseEncoding.base16().decode(hex.toUpperCase(Locale.ROOT));
	}

	/**
	 * The hyphenated lower-case form.
	 */
	public String encode(byte[] bytes) {
		String hex = BaseEncoding.base16().lowerCase().encode(bytes);
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20);
	}
}
