/*
 * Runs the receiver child first and then the argument children, and executes the receiver's value
 * through interop with the arguments' values; any interop failure becomes an EvalError on this
 * node.
 */
package org.graalvm.polybench.micro.expr;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;

import org.graalvm.polybench.micro.EvalError;

/** {@code EXPR(ARGS)}: executes the receiver with the arguments' values. */
@NodeChild(value = "receiver", type = Expression.class)
public abstract class ExecuteExpression extends Expression {

    /**
     * Marked as children so that every argument node is adopted into this node's tree.
     */
    @Children final Expression[] arguments;

    ExecuteExpression(Expression[] arguments) {
        this.arguments = arguments;
    }

    /**
     * Up to three InteropLibrary instances are cached, each for a receiver it accepts.
     */
    @Specialization(limit = "3")
    Object doExecute(VirtualFrame frame, Object receiver,
                    @CachedLibrary("receiver") InteropLibrary interop) {
        // The receiver child has already run by this point, so the arguments are evaluated after
        // it and before the call.
        Object[] values = executeAll(frame, arguments);
        try {
            return interop.execute(receiver, values);
        } catch (UnsupportedMessageException | ArityException | UnsupportedTypeException e) {
            // Leaves compiled code and invalidates it, so that building the message and throwing
            // run in the interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // In the tests, executing the number that p.count() returns gives "Value cannot be
            // executed: Message not supported."
            throw new EvalError(this, "Value cannot be executed: %s", e.getMessage());
        }
    }
}
