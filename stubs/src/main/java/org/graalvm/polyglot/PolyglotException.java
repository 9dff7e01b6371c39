// Stand-in (stubs/): written from this project's callers; the real host is not used.
package org.graalvm.polyglot;

import com.oracle.truffle.api.interop.ExceptionType;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;

/** A guest exception, or an interop error, as the host sees it; the cause is the original. */
public final class PolyglotException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    PolyglotException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    /** True for a guest exception whose interop exception type is a parse error. */
    public boolean isSyntaxError() {
        try {
            return InteropLibrary.getUncached(getCause()).getExceptionType(getCause()) == ExceptionType.PARSE_ERROR;
        } catch (UnsupportedMessageException e) {
            return false;
        }
    }
}
