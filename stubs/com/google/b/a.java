/*
 * Stand-in for com.google.b.a, an obfuscated annotation inside the
 * old Google IMA SDK (3.x before 3.19) that the app's impl/data/PlaybackSegment uses; no
 * registry serves that SDK. It names the class that implements an abstract value type.
 */
package com.google.b;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the implementation of the annotated abstract type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface a {

    /**
     * The implementing class.
     */
    Class<?> a();
}
