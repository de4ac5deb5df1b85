/*
 * Immutable data for one login attempt: time, player, address, decision outcome, matched entry and
 * cooldown.
 */
package dev.eldelia.ipsecuritylist.logging;

import dev.eldelia.ipsecuritylist.access.AccessDecisionType;

import java.time.Instant;
import java.util.UUID;

public record ConnectionAttempt(
    Instant timestamp,
    String playerName,
    UUID uuid,
    String ip,
    AccessDecisionType decisionType,
    boolean allowed,
    String matchedEntry,
    long cooldownSeconds
) {
}
