/*
 * Turns compact duration text such as "1h 30m" into a positive Duration by summing number-unit
 * tokens. Input is trimmed and lower-cased, then scanned token by token, and any non-blank text
 * between, before or after tokens is rejected.
 */
package dev.eldelia.ipsecuritylist.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
	/**
	 * One token is a non-negative integer, optional whitespace, and a unit letter; "1h30m" yields
	 * 3600 s plus 1800 s, so 5400 s.
	 */
	private static final Pattern TOKEN = Pattern.compile("(\\d+)\\s*([smhdw])", Pattern.CASE_INSENSITIVE);

	private DurationParser() {
	}

	public static Duration parse(String input) {
		if (input == null || input.isBlank()) {
			throw new IllegalArgumentException("Duration is empty.");
		}

		String normalized = input.trim().toLowerCase(Locale.ROOT);
		Matcher matcher = TOKEN.matcher(normalized);
		int lastEnd = 0;
		Duration result = Duration.ZERO;
		boolean found = false;

		while (matcher.find()) {
			// Text skipped since the previous token must be blank, so "1h x 2m" fails here.
			if (!normalized.substring(lastEnd, matcher.start()).isBlank()) {
				throw new IllegalArgumentException("Invalid duration near: " + normalized.substring(lastEnd));
			}
			long value = Long.parseLong(matcher.group(1));
			String unit = matcher.group(2);
			Duration part = switch (unit) {
				case "s" -> Duration.ofSeconds(value);
				case "m" -> Duration.ofMinutes(value);
				case "h" -> Duration.ofHours(value);
				case "d" -> Duration.ofDays(value);
				// A week is seven days, so "2w" gives 14 days; multiplyExact throws
				// ArithmeticException rather than wrapping on huge values.
				case "w" -> Duration.ofDays(Math.multiplyExact(value, 7L));
				default -> throw new IllegalArgumentException("Unsupported duration unit: " + unit);
			};
			result = result.plus(part);
			lastEnd = matcher.end();
			found = true;
		}

		// Catches input with no token at all and trailing junk such as "5m abc".
		if (!found || !normalized.substring(lastEnd).isBlank()) {
			throw new IllegalArgumentException("Invalid duration: " + input);
		}
		// Values like "0s" or "0m 0h" parse but are refused here.
		if (result.isZero() || result.isNegative()) {
			throw new IllegalArgumentException("Duration must be positive.");
		}
		return result;
	}
}
