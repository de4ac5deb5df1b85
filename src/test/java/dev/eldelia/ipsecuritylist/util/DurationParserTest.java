/*
 * Tests DurationParser.parse, which sums unit-suffixed tokens into a Duration, along with its
 * error messages for empty, malformed, unitless and zero input.
 */
package dev.eldelia.ipsecuritylist.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DurationParserTest {
	@Test
	void tokensInAnyCaseAreSummed() {
		// 1w is 7 days, plus 2d gives 9 days.
		assertEquals(Duration.ofDays(9), DurationParser.parse("1w 2d"));
		// Units are case-insensitive and tokens need no spaces: 1h + 30m + 5s is 90 minutes and 5
		// seconds.
		assertEquals(Duration.ofMinutes(90).plusSeconds(5), DurationParser.parse("1H30m5S"));
	}

	@Test
	void emptyJunkAndZeroDurationsAreRejected() {
		assertEquals("Duration is empty.", assertThrows(IllegalArgumentException.class, () -> DurationParser.parse("")).getMessage());
		// The message ends with the rest of the input from the bad spot, its leading space
		// included, hence the two spaces.
		assertEquals("Invalid duration near:  x 2m", assertThrows(IllegalArgumentException.class, () -> DurationParser.parse("1h x 2m")).getMessage());
		assertEquals("Invalid duration: 3h junk", assertThrows(IllegalArgumentException.class, () -> DurationParser.parse("3h junk")).getMessage());
		// A number without a unit is rejected.
		assertEquals("Invalid duration: 10", assertThrows(IllegalArgumentException.class, () -> DurationParser.parse("10")).getMessage());
		// Tokens that sum to zero parse but are then rejected.
		assertEquals("Duration must be positive.", assertThrows(IllegalArgumentException.class, () -> DurationParser.parse("0h 0m")).getMessage());
	}
}
