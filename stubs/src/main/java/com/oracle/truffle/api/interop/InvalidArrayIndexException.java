// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.interop;

/** The index is outside the array. */
public final class InvalidArrayIndexException extends InteropException {
    private static final long serialVersionUID = 1L;

    private InvalidArrayIndexException(long index) {
        super("Invalid array index " + index + ".");
    }

    public static InvalidArrayIndexException create(long invalidIndex) {
        return new InvalidArrayIndexException(invalidIndex);
    }
}
