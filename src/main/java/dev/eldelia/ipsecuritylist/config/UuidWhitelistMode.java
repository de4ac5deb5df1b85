package dev.eldelia.ipsecuritylist.config;

import java.util.Arrays;
import java.util.Locale;

/**
 * How uuid-whitelist.uuids takes part in a login check.
 */
public enum UuidWhitelistMode {
    /** The UUID list is ignored. */
    DISABLED,
    /** An allowed address must also come with a listed UUID. */
    REQUIRE_LISTED,
    /** A listed UUID is admitted from any address. */
    UUID_BYPASSES_IP;

    /**
     * Accepts the uuid-whitelist.mode value in any case and with surrounding spaces; the error for
     * anything else names the key and the accepted values, as it goes to the console unchanged.
     */
    public static UuidWhitelistMode parse(String value) {
        try {
            // Trimmed and upper-cased with Locale.ROOT, so " require_listed " matches and the
            // default locale cannot change how the letters map.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            // Only the failed enum lookup is rewritten; a null value throws NullPointerException
            // from trim and passes through unchanged.
            throw new IllegalArgumentException("uuid-whitelist.mode '" + value + "' is invalid. Expected one of "
                    + Arrays.toString(values()) + ".");
        }
    }
}
