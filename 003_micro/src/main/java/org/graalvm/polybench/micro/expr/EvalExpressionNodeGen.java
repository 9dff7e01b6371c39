/*
 * Evaluates a Source by parsing it in the current context and calling the resulting CallTarget,
 * choosing one of three paths recorded in stateBits. While the language's single-context
 * assumption holds, it parses once and reuses one DirectCallNode. Otherwise doCached parses on
 * each execution and calls directly as long as parse returns the same target. Any other outcome
 * installs an IndirectCallNode for generic. Specialization changes happen under the node lock, and
 * excludeBits make the node move only forward, from single-context to cached to generic.
 */
package org.graalvm.polybench.micro.expr;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.source.Source;

import java.util.concurrent.locks.Lock;

@GeneratedBy(EvalExpression.class)
public final class EvalExpressionNodeGen extends EvalExpression {

    @CompilationFinal private volatile int stateBits;
    @CompilationFinal private volatile int excludeBits;
    @Child private DirectCallNode singleContextCall;
    /**
     * Captured together with singleContextCall and checked on every execution. Once it is invalid,
     * the single-context path is dropped.
     */
    @CompilationFinal private Assumption singleContextAssumption;
    @Child private DirectCallNode cachedCall;
    @Child private IndirectCallNode genericCall;

    private EvalExpressionNodeGen(Source source) {
        super(source);
    }

    @Override
    public Object execute(VirtualFrame frame) {
        int state = this.stateBits;
        if ((state & 0b1) != 0 /* is-state_0 doSingleContext(Source, DirectCallNode) */) {
            if (/* guard */Assumption.isValidAssumption(singleContextAssumption)) {
                return doSingleContext(singleContextCall);
            } else {
                CompilerDirectives.transferToInterpreterAndInvalidate();
                // Only bit 0 is cleared here, and no exclude bit is set, so specialization asks
                // the language again for its single-context assumption before it falls back to
                // doCached.
                removeSingleContext();
                return executeAndSpecialize();
            }
        } else if ((state & 0b10) != 0 /* is-state_0 doCached(Source, CallTarget, DirectCallNode) */) {
            // doCached parses on every execution. When parse returns another CallTarget, the guard
            // fails and the node respecializes to generic.
            CallTarget codeTarget = parse(getContext());
            if (/* guard */cachedCall.getCallTarget() == codeTarget) {
                return doCached(codeTarget, cachedCall);
            }
        } else if ((state & 0b100) != 0 /* is-state_0 generic(Source, IndirectCallNode) */) {
            return generic(genericCall);
        }
        // This point is reached when nothing is specialized yet or the cached target no longer
        // matches what parse returned.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize();
    }

    private Object executeAndSpecialize() {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        try {
            int state = this.stateBits;
            int exclude = this.excludeBits;
            if ((exclude & 0b1) == 0 /* is-not-exclude doSingleContext(Source, DirectCallNode) */) {
                // The assumption is fetched fresh from the language rather than reusing the stored
                // field, so a newly valid assumption can re-enable this path.
                Assumption assumption = getLanguage().getSingleContextAssumption();
                if (/* guard */Assumption.isValidAssumption(assumption)) {
                    // On this path the source is parsed only here, once, and the call node then
                    // serves every later execution.
                    singleContextCall = super.insert(DirectCallNode.create(parse(getContext())));
                    singleContextAssumption = assumption;
                    state = state | 0b1 /* add-state_0 doSingleContext(Source, DirectCallNode) */;
                    this.stateBits = state;
                    lock.unlock();
                    hasLock = false;
                    return doSingleContext(singleContextCall);
                }
            }
            // limit = "1": a second doCached instance is never made.
            if ((exclude & 0b10) == 0 /* is-not-exclude doCached(Source, CallTarget, DirectCallNode) */ && (state & 0b10) == 0) {
                CallTarget codeTarget = parse(getContext());
                {
                    DirectCallNode callNode = super.insert(DirectCallNode.create(codeTarget));
                    // If the created call node reports a different target, the cached path is
                    // skipped and the node falls through to generic.
                    if (callNode.getCallTarget() == codeTarget) {
                        this.cachedCall = callNode;
                        // Excluding the single-context path keeps the node from going back once it
                        // has moved to doCached.
                        this.excludeBits = exclude | 0b1 /* add-exclude doSingleContext(Source, DirectCallNode) */;
                        state = state & 0xfffffffe /* remove-state_0 doSingleContext(Source, DirectCallNode) */;
                        state = state | 0b10 /* add-state_0 doCached(Source, CallTarget, DirectCallNode) */;
                        this.stateBits = state;
                        lock.unlock();
                        hasLock = false;
                        return doCached(codeTarget, callNode);
                    }
                }
            }
            // If doCached was installed for target T and parse later returns U, the guard fails.
            // Bit 1 is still set, so the cached block is skipped, and the node ends with state
            // 0b100 and exclude 0b11.
            this.genericCall = super.insert(IndirectCallNode.create());
            this.excludeBits = exclude | 0b11 /* add-exclude doSingleContext(Source, DirectCallNode), doCached(Source, CallTarget, DirectCallNode) */;
            state = state & 0xfffffffc /* remove-state_0 doSingleContext(Source, DirectCallNode), doCached(Source, CallTarget, DirectCallNode) */;
            state = state | 0b100 /* add-state_0 generic(Source, IndirectCallNode) */;
            this.stateBits = state;
            lock.unlock();
            hasLock = false;
            return generic(genericCall);
        } finally {
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    @Override
    public NodeCost getCost() {
        // Exactly one set bit reports MONOMORPHIC, and zero reports UNINITIALIZED.
        int state = this.stateBits;
        if (state == 0) {
            return NodeCost.UNINITIALIZED;
        } else if ((state & (state - 1)) == 0) {
            return NodeCost.MONOMORPHIC;
        }
        return NodeCost.POLYMORPHIC;
    }

    /**
     * Clears only the state bit under the lock. singleContextCall and excludeBits stay as they
     * were, so specialization may reinstall the path.
     */
    void removeSingleContext() {
        Lock lock = getLock();
        lock.lock();
        try {
            stateBits = stateBits & 0xfffffffe /* remove doSingleContext(Source, DirectCallNode) */;
        } finally {
            lock.unlock();
        }
    }

    public static EvalExpression create(Source source) {
        return new EvalExpressionNodeGen(source);
    }

}
