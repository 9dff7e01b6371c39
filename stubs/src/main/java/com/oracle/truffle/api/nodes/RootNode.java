// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.nodes;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;

/** The root of a guest program's tree, called through its call target. */
public abstract class RootNode extends Node {

    private CallTarget callTarget;

    protected RootNode(TruffleLanguage<?> language) {
    }

    public abstract Object execute(VirtualFrame frame);

    public final synchronized CallTarget getCallTarget() {
        if (callTarget == null) {
            callTarget = arguments -> execute(() -> arguments);
        }
        return callTarget;
    }
}
