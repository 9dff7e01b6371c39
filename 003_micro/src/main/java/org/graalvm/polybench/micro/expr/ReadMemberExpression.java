/*
 * Reads a named member from the value of its single receiver child through the Truffle interop
 * protocol. The DSL keeps up to three receiver-specific libraries before it falls back to the
 * uncached one. An unsupported or unknown member becomes an EvalError that names the member.
 */
package org.graalvm.polybench.micro.expr;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;

import org.graalvm.polybench.micro.EvalError;

@NodeChild(value = "receiver", type = Expression.class)
public abstract class ReadMemberExpression extends Expression {

    final String member;

    public ReadMemberExpression(String member) {
        this.member = member;
    }

    @Specialization(limit = "3")
    Object doRead(Object receiver,
                    @CachedLibrary("receiver") InteropLibrary interop) {
        try {
            return interop.readMember(receiver, member);
        } catch (UnsupportedMessageException | UnknownIdentifierException e) {
            // Leaves compiled code and invalidates it before building the error, so the slow error
            // path is not compiled into the fast read path.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            throw new EvalError(this, "Member '%s' not found.", member);
        }
    }
}
