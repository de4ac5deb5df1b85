/*
 * Stats switch, a cap on tracked addresses, and a retention period converted from seconds.
 */
package dev.eldelia.ipsecuritylist.config;

import java.time.Duration;

public record StatsSettings(boolean enabled, int maxTrackedIps, Duration retainFor) {
}
