/*
 * Error raised while parsing, carrying only a formatted message and no node, and reported to
 * interop as a PARSE_ERROR exception.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.ExceptionType;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

@ExportLibrary(InteropLibrary.class)
public class ParseError extends AbstractTruffleException {
    private static final long serialVersionUID = 1L;

    /**
     * message is a String.format pattern over args, so a literal percent sign must be doubled.
     */
    public ParseError(String message, Object... args) {
        super(String.format(message, args));
    }

    @ExportMessage
    ExceptionType getExceptionType() {
        return ExceptionType.PARSE_ERROR;
    }
}
