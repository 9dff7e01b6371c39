// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.nodes;

import com.oracle.truffle.api.CallTarget;

/** Calls whichever call target it is given. */
public final class IndirectCallNode extends Node {

    private static final IndirectCallNode UNCACHED = new IndirectCallNode();

    private IndirectCallNode() {
    }

    public static IndirectCallNode create() {
        return new IndirectCallNode();
    }

    public static IndirectCallNode getUncached() {
        return UNCACHED;
    }

    public Object call(CallTarget target, Object... arguments) {
        return target.call(arguments);
    }
}
