/*
 * Holds the cache switch, the lifetime of each entry and the cap on how many entries it keeps.
 */
package dev.eldelia.ipsecuritylist.config;

import java.time.Duration;

public record CacheSettings(boolean enabled, Duration ttl, int maxSize) {
}
