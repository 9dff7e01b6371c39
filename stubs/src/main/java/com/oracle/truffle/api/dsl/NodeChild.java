// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A child node whose value the specializations take as a parameter. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NodeChild {
    String value();

    Class<?> type();
}
