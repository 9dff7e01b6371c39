// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionStability;

/** An option key from which the option descriptors are generated. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Option {
    String name();

    String help();

    OptionCategory category();

    OptionStability stability();
}
