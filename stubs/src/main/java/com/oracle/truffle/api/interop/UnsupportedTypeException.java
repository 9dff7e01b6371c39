// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.interop;

/** An argument has a type the receiver does not take; nothing here throws it. */
public final class UnsupportedTypeException extends InteropException {
    private static final long serialVersionUID = 1L;

    private UnsupportedTypeException() {
        super("Unsupported argument type.");
    }
}
