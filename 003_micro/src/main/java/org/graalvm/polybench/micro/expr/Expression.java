/*
 * Base node for the language's expressions: each subclass computes a value from a frame, and
 * shared helpers evaluate argument arrays and reach the language and its environment.
 */
package org.graalvm.polybench.micro.expr;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;

import org.graalvm.polybench.micro.MicrobenchLanguage;

public abstract class Expression extends Node {

    /**
     * A shared zero-length array for nodes that take no arguments.
     */
    public static final Expression[] EMPTY = {};

    public abstract Object execute(VirtualFrame frame);

    /**
     * Evaluates each expression in order and returns their values.
     */
    @ExplodeLoop
    protected static Object[] executeAll(VirtualFrame frame, Expression[] expressions) {
        // The result array has the same length as the input, so three expressions fill values[0]
        // to values[2] in order, and an empty array gives an empty result. @ExplodeLoop unrolls
        // the loop during partial evaluation.
        Object[] values = new Object[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            values[i] = expressions[i].execute(frame);
        }
        return values;
    }

    protected final MicrobenchLanguage getLanguage() {
        return MicrobenchLanguage.get(this);
    }

    protected final TruffleLanguage.Env getContext() {
        return MicrobenchLanguage.getContext(this);
    }

}
