/*
 * Declares a package-private marker annotation with no members, for methods, constructors and
 * types.
 */
package dev.eldelia.ipsecuritylist.libs.guava.primitives;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
@interface IgnoreJRERequirement {}
