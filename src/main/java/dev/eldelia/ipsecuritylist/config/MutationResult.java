/*
 * Outcome of a ConfigManager edit: whether the file changed, a message, and the re-parsed
 * configuration.
 */
package dev.eldelia.ipsecuritylist.config;

public record MutationResult(boolean changed, String message, ConfigLoadResult loadResult) {
}
