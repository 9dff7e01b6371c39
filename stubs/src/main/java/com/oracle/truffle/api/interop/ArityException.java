// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.interop;

/** A call was given the wrong number of arguments. */
public final class ArityException extends InteropException {
    private static final long serialVersionUID = 1L;

    private ArityException(String message) {
        super(message);
    }

    public static ArityException create(int expectedMinArity, int expectedMaxArity, int actualArity) {
        String expected = expectedMinArity == expectedMaxArity ? String.valueOf(expectedMinArity) : expectedMinArity + " to " + expectedMaxArity;
        return new ArityException("Expected " + expected + " arguments but got " + actualArity + ".");
    }
}
