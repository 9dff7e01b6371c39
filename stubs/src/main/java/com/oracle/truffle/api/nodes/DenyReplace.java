// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The node is never replaced in its tree. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface DenyReplace {
}
