/*
 * Evaluates a receiver expression and invokes the member given at construction on it through
 * doInvoke, using an InteropLibrary chosen for the receiver value. Up to three specialized
 * libraries are cached in a linked list, newest first, and the first one whose accepts returns
 * true is used. When a receiver finds no match after the list is full, the node discards the list
 * and uses only the uncached library from then on. Bit 0 of stateBits marks the list, bit 1 marks
 * the uncached path, and bit 0 of excludeBits forbids rebuilding the list; these change only while
 * the node lock is held.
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

@GeneratedBy(InvokeMemberExpression.class)
public final class InvokeMemberExpressionNodeGen extends InvokeMemberExpression {

    /**
     * Resolved once for all instances. It creates the specialized libraries and supplies the
     * uncached one.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * The receiver child is kept apart from the argument expressions passed to the superclass, and
     * it is evaluated before any library is chosen.
     */
    @Child private Expression receiver;
    @CompilationFinal private volatile int stateBits;
    @CompilationFinal private volatile int excludeBits;
    @Child private InvokeCacheEntry cache;

    private InvokeMemberExpressionNodeGen(String member, Expression[] arguments, Expression receiver) {
        super(member, arguments);
        this.receiver = receiver;
    }

    @Override
    @ExplodeLoop
    public Object execute(VirtualFrame frame) {
        int state = this.stateBits;
        // The value is computed once and reused by specialization, so the receiver expression is
        // not evaluated twice on a cache miss.
        Object receiverValue = receiver.execute(frame);
        if (state != 0 /* is-active */) {
            if ((state & 0b1) != 0 /* is-state_0 doInvoke(VirtualFrame, Object, InteropLibrary) */) {
                InvokeCacheEntry entry = this.cache;
                while (entry != null) {
                    // A library is used only if it accepts this exact receiver value. Otherwise
                    // the next, older entry is tried.
                    if (entry.interop.accepts(receiverValue)) {
                        return doInvoke(frame, receiverValue, entry.interop);
                    }
                    entry = entry.next;
                }
            }
            if ((state & 0b10) != 0 /* is-state_0 doInvoke(VirtualFrame, Object, InteropLibrary) */) {
                // This node stands in as the location for the uncached call. The previous
                // encapsulating node is restored in finally, even when doInvoke throws.
                EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                Node previous = encapsulating.set(this);
                try {
                    InteropLibrary interop = INTEROP_LIBRARY.getUncached();
                    return doInvoke(frame, receiverValue, interop);
                } finally {
                    encapsulating.set(previous);
                }
            }
        }
        // This runs when the node is uninitialized or every cached library rejected the receiver.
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
            if (exclude == 0 /* is-not-exclude doInvoke(VirtualFrame, Object, InteropLibrary) */) {
                int count = 0;
                InvokeCacheEntry entry = this.cache;
                if ((state & 0b1) != 0 /* is-state_0 doInvoke(VirtualFrame, Object, InteropLibrary) */) {
                    // Rescan under the lock in case another thread already added a matching
                    // library. count ends at the list length when nothing matches.
                    while (entry != null && !entry.interop.accepts(receiverValue)) {
                        entry = entry.next;
                        count++;
                    }
                }
                if (entry == null) {
                    // If the list already holds three libraries and none accepts the value, count
                    // is 3, so no fourth entry is made and the node switches to the uncached path
                    // below.
                    if (count < 3) {
                        entry = super.insert(new InvokeCacheEntry(cache));
                        entry.interop = entry.insertAccessor(INTEROP_LIBRARY.create(receiverValue));
                        // The fence makes the entry's interop child visible before the entry
                        // becomes the list head that the lock-free fast path walks.
                        VarHandle.storeStoreFence();
                        this.cache = entry;
                        state = state | 0b1 /* add-state_0 doInvoke(VirtualFrame, Object, InteropLibrary) */;
                        this.stateBits = state;
                    }
                }
                if (entry != null) {
                    // The lock is released before doInvoke so the member call does not run while
                    // holding it.
                    lock.unlock();
                    hasLock = false;
                    return doInvoke(frame, receiverValue, entry.interop);
                }
            }
            // Entering the uncached path excludes caching for good, clears the list, and replaces
            // bit 0 with bit 1, turning a state of 0b1 into 0b10.
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node previous = encapsulating.set(this);
            try {
                InteropLibrary interop = INTEROP_LIBRARY.getUncached();
                this.excludeBits = exclude | 0b1 /* add-exclude doInvoke(VirtualFrame, Object, InteropLibrary) */;
                this.cache = null;
                state = state & 0xfffffffe /* remove-state_0 doInvoke(VirtualFrame, Object, InteropLibrary) */;
                state = state | 0b10 /* add-state_0 doInvoke(VirtualFrame, Object, InteropLibrary) */;
                this.stateBits = state;
                lock.unlock();
                hasLock = false;
                return doInvoke(frame, receiverValue, interop);
            } finally {
                // The encapsulating node is restored here, while the outer finally releases the
                // lock only if an exception came before the unlock.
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
        // A single state bit with an empty or one-element list reports MONOMORPHIC; more entries
        // report POLYMORPHIC.
        int state = this.stateBits;
        if (state == 0) {
            return NodeCost.UNINITIALIZED;
        } else if ((state & (state - 1)) == 0) {
            InvokeCacheEntry head = this.cache;
            if (head == null || head.next == null) {
                return NodeCost.MONOMORPHIC;
            }
        }
        return NodeCost.POLYMORPHIC;
    }

    public static InvokeMemberExpression create(String member, Expression[] arguments, Expression receiver) {
        return new InvokeMemberExpressionNodeGen(member, arguments, receiver);
    }

    @GeneratedBy(InvokeMemberExpression.class)
    private static final class InvokeCacheEntry extends Node {

        @Child InvokeCacheEntry next;
        @Child InteropLibrary interop;

        InvokeCacheEntry(InvokeCacheEntry next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            // Lets the enclosing node adopt the library under this entry, since insert is
            // protected.
            return super.insert(node);
        }

    }

}
