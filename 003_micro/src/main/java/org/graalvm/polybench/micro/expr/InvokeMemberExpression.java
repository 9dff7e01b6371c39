/*
 * Invokes a fixed member name on the receiver's value, passing the values of the argument
 * expressions. The receiver child runs before the arguments, and any interop failure on the call
 * becomes an EvalError naming the member.
 */
package org.graalvm.polybench.micro.expr;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;

import org.graalvm.polybench.micro.EvalError;

/** {@code EXPR.NAME(ARGS)}: invokes the receiver's member with the arguments' values. */
@NodeChild(value = "receiver", type = Expression.class)
public abstract class InvokeMemberExpression extends Expression {

    /**
     * The name comes from the source, so it is the same on every execution of this node.
     */
    final String member;
    @Children final Expression[] arguments;

    InvokeMemberExpression(String member, Expression[] arguments) {
        this.member = member;
        this.arguments = arguments;
    }

    /**
     * Up to three cached InteropLibrary instances are kept, each for a receiver it accepts.
     */
    @Specialization(limit = "3")
    Object doInvoke(VirtualFrame frame, Object receiver,
                    @CachedLibrary("receiver") InteropLibrary interop) {
        Object[] values = executeAll(frame, arguments);
        try {
            // An unknown member is reported here as UnknownIdentifierException, alongside the
            // other three failures.
            return interop.invokeMember(receiver, member, values);
        } catch (UnsupportedMessageException | ArityException | UnknownIdentifierException | UnsupportedTypeException e) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // For example, in the tests p.missing() on a Probe fails with "Member 'missing' cannot
            // be invoked: Unknown identifier: missing".
            throw new EvalError(this, "Member '%s' cannot be invoked: %s", member, e.getMessage());
        }
    }
}
