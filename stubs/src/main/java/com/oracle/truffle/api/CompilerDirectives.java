// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Compiler hints, as plain Java: no compiler runs here. */
public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    /** The method is not compiled into its callers. */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.METHOD)
    public @interface TruffleBoundary {
    }

    /** The field is a constant for compiled code. */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.FIELD)
    public @interface CompilationFinal {
    }

    public static void transferToInterpreterAndInvalidate() {
    }

    public static boolean isExact(Object value, Class<?> type) {
        return value != null && value.getClass() == type;
    }

    public static <T> T castExact(Object value, Class<T> type) {
        return type.cast(value);
    }
}
