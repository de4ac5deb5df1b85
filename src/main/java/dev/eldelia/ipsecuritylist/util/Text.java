package dev.eldelia.ipsecuritylist.util;

import java.util.Map;

/**
 * Messages are written in config.yml with '&' colour codes and {key} placeholders; these turn them
 * into what the server shows.
 */
public final class Text {
	private static final char COLOR_CHAR = '\u00A7';
	private static final String CODES = "0123456789abcdefklmnor";

	/**
	 * Static helpers only; never instantiated.
	 */
	private Text() {
	}

	/**
	 * Only an '&' followed by a colour or format code is turned into the server's code, so text
	 * such as "R&D" stays as written.
	 */
	public static String colorize(String input) {
		char[] chars = input.toCharArray();
		// Stops one short of the end because each '&' needs a following code character; a trailing
		// '&' is left as written.
		for (int index = 0; index < chars.length - 1; index++) {
			// Codes match in either case and are written lower case, so "&C" becomes the same as
			// "&c".
			char code = Character.toLowerCase(chars[index + 1]);
			if (chars[index] == '&' && CODES.indexOf(code) >= 0) {
				chars[index] = COLOR_CHAR;
				chars[index + 1] = code;
			}
		}
		return new String(chars);
	}

	/**
	 * Replaces each {key} with its value; a placeholder with no value stays as written.
	 */
	public static String placeholders(String input, Map<String, String> values) {
		String result = input;
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// A null value makes String.replace throw NullPointerException.
			result = result.replace("{" + entry.getKey() + "}", entry.getValue());
		}
		return result;
	}
}
