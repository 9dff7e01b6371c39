// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.interop;

/** An interop message could not be answered. */
public abstract class InteropException extends Exception {
    private static final long serialVersionUID = 1L;

    InteropException(String message) {
        super(message);
    }
}
