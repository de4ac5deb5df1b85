/*
 * Webhook options; the URI is null unless the hook is enabled with a valid https address.
 */
package dev.eldelia.ipsecuritylist.config;

import java.net.URI;
import java.time.Duration;

public record WebhookSettings(
        boolean enabled,
        URI webhookUri,
        String username,
        Duration minimumInterval,
        Duration timeout
) {
}
