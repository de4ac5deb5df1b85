/**
 * Package defaults: types are non-null unless marked nullable, and method results must be used.
 */
@CheckReturnValue
@NullMarked
package dev.eldelia.ipsecuritylist.libs.guava.reflect;

import com.google.errorprone.annotations.CheckReturnValue;

import org.jspecify.annotations.NullMarked;
