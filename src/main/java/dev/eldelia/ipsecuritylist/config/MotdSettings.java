/*
 * Server list MOTD switch and texts for the allowed, denied, panic and config-error states.
 */
package dev.eldelia.ipsecuritylist.config;

public record MotdSettings(
        boolean enabled,
        String allowed,
        String denied,
        String panic,
        String configError
) {
}
