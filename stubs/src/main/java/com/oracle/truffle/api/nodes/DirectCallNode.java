// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.nodes;

import com.oracle.truffle.api.CallTarget;

/** Calls one call target. */
public final class DirectCallNode extends Node {

    private final CallTarget callTarget;

    private DirectCallNode(CallTarget callTarget) {
        this.callTarget = callTarget;
    }

    public static DirectCallNode create(CallTarget callTarget) {
        return new DirectCallNode(callTarget);
    }

    public CallTarget getCallTarget() {
        return callTarget;
    }

    public Object call(Object... arguments) {
        return callTarget.call(arguments);
    }
}
