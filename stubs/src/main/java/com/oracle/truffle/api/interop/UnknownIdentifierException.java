// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.interop;

/** The receiver has no member of that name. */
public final class UnknownIdentifierException extends InteropException {
    private static final long serialVersionUID = 1L;

    private UnknownIdentifierException(String identifier) {
        super("Unknown identifier: " + identifier);
    }

    public static UnknownIdentifierException create(String unknownIdentifier) {
        return new UnknownIdentifierException(unknownIdentifier);
    }
}
