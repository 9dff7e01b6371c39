// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A case of a node's operation, as the generated node chooses it. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Specialization {
    String[] guards() default {};

    String[] assumptions() default {};

    String[] replaces() default {};

    String limit() default "";
}
