/*
 * Stand-in for the player SDK's annotation (com.ksyun.media.player, the maker's own package, not
 * fetched): marks a Java method that native code calls, so that it is kept.
 */
package com.ksyun.media.player.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface CalledByNative {
}
