/*
 * Runtime error raised while evaluating, tied to the Truffle node where it occurred and reported
 * to interop as a RUNTIME_ERROR exception.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.ExceptionType;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;

@ExportLibrary(InteropLibrary.class)
public class EvalError extends AbstractTruffleException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is a String.format pattern filled from args, so a literal percent sign must be
     * written as %%.
     */
    public EvalError(Node node, String message, Object... args) {
        super(String.format(message, args), node);
    }

    @ExportMessage
    ExceptionType getExceptionType() {
        return ExceptionType.RUNTIME_ERROR;
    }
}
