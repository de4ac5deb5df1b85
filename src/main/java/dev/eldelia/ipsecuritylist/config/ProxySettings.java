/*
 * Wraps the proxy.block-trusted-proxy-address-as-client flag, which is true when the key is
 * absent.
 */
package dev.eldelia.ipsecuritylist.config;

public record ProxySettings(boolean blockTrustedProxyAddressAsClient) {
}
