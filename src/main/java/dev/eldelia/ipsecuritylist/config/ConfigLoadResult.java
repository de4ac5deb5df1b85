package dev.eldelia.ipsecuritylist.config;

import dev.eldelia.ipsecuritylist.access.AccessSnapshot;

import java.util.List;

/**
 * One parse of config.yml: the settings and snapshot built from whatever parsed, with the problems
 * found on the way, so callers can report them without parsing again.
 */
public record ConfigLoadResult(
        PluginSettings settings,
        AccessSnapshot snapshot,
        List<String> errors,
        List<String> warnings
) {
    /**
     * Only errors can leave the snapshot unhealthy; warnings are reported while access keeps
     * following the parsed values.
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }
}
