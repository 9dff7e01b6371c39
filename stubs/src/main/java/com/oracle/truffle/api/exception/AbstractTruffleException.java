// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.exception;

import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.nodes.Node;

/** A guest language's exception; the host reports it as a PolyglotException. */
public abstract class AbstractTruffleException extends RuntimeException implements TruffleObject {
    private static final long serialVersionUID = 1L;

    protected AbstractTruffleException(String message) {
        super(message);
    }

    protected AbstractTruffleException(String message, Node location) {
        super(message);
    }
}
