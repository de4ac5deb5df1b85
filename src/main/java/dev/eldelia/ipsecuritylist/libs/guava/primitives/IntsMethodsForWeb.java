/*
 * Declares an empty, package-private abstract class that carries a GWT emulation marker.
 */
package dev.eldelia.ipsecuritylist.libs.guava.primitives;

import com.google.common.annotations.GwtCompatible;

@GwtCompatible(emulated = true)
abstract class IntsMethodsForWeb {}
