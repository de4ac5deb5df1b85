/*
 * Console switches for blocked and allowed attempts, plus the file log toggle and path.
 */
package dev.eldelia.ipsecuritylist.config;

public record LoggingSettings(
        boolean consoleBlocked,
        boolean consoleAllowed,
        boolean fileEnabled,
        String filePath
) {
}
