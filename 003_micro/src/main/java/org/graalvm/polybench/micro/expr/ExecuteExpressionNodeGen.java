/*
 * Evaluates a receiver expression and executes the resulting value through doExecute with an
 * InteropLibrary that suits it. The node caches up to three specialized libraries in a linked list
 * and picks the first one whose accepts returns true. When a receiver finds no match after the
 * list is full, the node drops the list and moves for good to the uncached library. While the
 * uncached library runs, this node is set as the encapsulating node. stateBits bit 0 marks the
 * list and bit 1 marks the uncached path, and excludeBits bit 0 rules out the list; all of these
 * change only under the node lock.
 */
package org.graalvm.polybench.micro.expr;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.VarHandle;
import java.util.concurrent.locks.Lock;

@GeneratedBy(ExecuteExpression.class)
public final class ExecuteExpressionNodeGen extends ExecuteExpression {

    /**
     * Resolved once and shared by all instances, both for creating cached libraries and for
     * getting the uncached one.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    @Child private Expression receiver;
    @CompilationFinal private volatile int stateBits;
    @CompilationFinal private volatile int excludeBits;
    @Child private ExecuteCacheEntry cache;

    private ExecuteExpressionNodeGen(Expression[] arguments, Expression receiver) {
        super(arguments);
        this.receiver = receiver;
    }

    @Override
    @ExplodeLoop
    public Object execute(VirtualFrame frame) {
        int state = this.stateBits;
        // The receiver is evaluated before any dispatch, and its value is passed to
        // executeAndSpecialize, so the receiver expression runs exactly once per execution.
        Object receiverValue = receiver.execute(frame);
        if (state != 0 /* is-active */) {
            if ((state & 0b1) != 0 /* is-state_0 doExecute(VirtualFrame, Object, InteropLibrary) */) {
                ExecuteCacheEntry entry = this.cache;
                while (entry != null) {
                    // Entries are prepended, so libraries created most recently are tried first.
                    if (entry.interop.accepts(receiverValue)) {
                        return doExecute(frame, receiverValue, entry.interop);
                    }
                    entry = entry.next;
                }
            }
            if ((state & 0b10) != 0 /* is-state_0 doExecute(VirtualFrame, Object, InteropLibrary) */) {
                // The uncached library has no location in the tree of its own, so this node stands
                // in as it. The previous node is restored even when doExecute throws.
                EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                Node previous = encapsulating.set(this);
                try {
                    InteropLibrary interop = INTEROP_LIBRARY.getUncached();
                    return doExecute(frame, receiverValue, interop);
                } finally {
                    encapsulating.set(previous);
                }
            }
        }
        // This runs when the node is uninitialized or no cached library accepted the receiver.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(frame, receiverValue);
    }

    private Object executeAndSpecialize(VirtualFrame frame, Object receiverValue) {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        try {
            int state = this.stateBits;
            int exclude = this.excludeBits;
            if (exclude == 0 /* is-not-exclude doExecute(VirtualFrame, Object, InteropLibrary) */) {
                int count = 0;
                ExecuteCacheEntry entry = this.cache;
                if ((state & 0b1) != 0 /* is-state_0 doExecute(VirtualFrame, Object, InteropLibrary) */) {
                    // Rescan under the lock, since another thread may already have added a
                    // matching library. count ends at the list length when nothing matches.
                    while (entry != null && !entry.interop.accepts(receiverValue)) {
                        entry = entry.next;
                        count++;
                    }
                }
                if (entry == null) {
                    // With three libraries already cached for receivers of kinds A, B and C, a
                    // receiver of kind D leaves count at 3. No entry is added, and the uncached
                    // path takes over.
                    if (count < 3) {
                        entry = super.insert(new ExecuteCacheEntry(cache));
                        entry.interop = entry.insertAccessor(INTEROP_LIBRARY.create(receiverValue));
                        // The fence publishes the entry's interop child before the entry becomes
                        // the list head that readers without the lock walk.
                        VarHandle.storeStoreFence();
                        this.cache = entry;
                        state = state | 0b1 /* add-state_0 doExecute(VirtualFrame, Object, InteropLibrary) */;
                        this.stateBits = state;
                    }
                }
                if (entry != null) {
                    // doExecute runs outside the lock.
                    lock.unlock();
                    hasLock = false;
                    return doExecute(frame, receiverValue, entry.interop);
                }
            }
            // Switch to the uncached path. The list is discarded and bit 0 is replaced by bit 1,
            // so a state of 0b1 becomes 0b10, and the path is never rebuilt because exclude bit 0
            // stays set.
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node previous = encapsulating.set(this);
            try {
                InteropLibrary interop = INTEROP_LIBRARY.getUncached();
                this.excludeBits = exclude | 0b1 /* add-exclude doExecute(VirtualFrame, Object, InteropLibrary) */;
                this.cache = null;
                state = state & 0xfffffffe /* remove-state_0 doExecute(VirtualFrame, Object, InteropLibrary) */;
                state = state | 0b10 /* add-state_0 doExecute(VirtualFrame, Object, InteropLibrary) */;
                this.stateBits = state;
                lock.unlock();
                hasLock = false;
                return doExecute(frame, receiverValue, interop);
            } finally {
                // The inner finally restores the encapsulating node whatever doExecute does. The
                // outer one releases the lock only if the early unlock was not reached.
                encapsulating.set(previous);
            }
        } finally {
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    @Override
    public NodeCost getCost() {
        // A single set bit with at most one cached entry reports MONOMORPHIC; two or more entries
        // report POLYMORPHIC.
        int state = this.stateBits;
        if (state == 0) {
            return NodeCost.UNINITIALIZED;
        } else if ((state & (state - 1)) == 0) {
            ExecuteCacheEntry head = this.cache;
            if (head == null || head.next == null) {
                return NodeCost.MONOMORPHIC;
            }
        }
        return NodeCost.POLYMORPHIC;
    }

    public static ExecuteExpression create(Expression[] arguments, Expression receiver) {
        return new ExecuteExpressionNodeGen(arguments, receiver);
    }

    @GeneratedBy(ExecuteExpression.class)
    private static final class ExecuteCacheEntry extends Node {

        @Child ExecuteCacheEntry next;
        @Child InteropLibrary interop;

        ExecuteCacheEntry(ExecuteCacheEntry next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            // Exposes the protected insert so the enclosing node can adopt the library under this
            // entry.
            return super.insert(node);
        }

    }

}
