/*
 * Configured message texts, one per denial case, read from the messages section with defaults.
 */
package dev.eldelia.ipsecuritylist.config;

public record MessageSettings(
        String notAllowed,
        String uuidDenied,
        String panic,
        String configError,
        String proxyAddress,
        String rateLimited
) {
}
