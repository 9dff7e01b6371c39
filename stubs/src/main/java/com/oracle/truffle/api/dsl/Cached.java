// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A specialization parameter that the generated node computes once and keeps. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PARAMETER)
public @interface Cached {
    String value() default "create()";
}
