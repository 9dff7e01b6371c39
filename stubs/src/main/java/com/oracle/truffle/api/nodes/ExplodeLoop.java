// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A hint to unroll the method's loops when compiled; no compiler runs here. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ExplodeLoop {
}
