/*
 * Runs the member read as a self-specializing node. Each execution evaluates the receiver child,
 * then dispatches through a linked list of cached InteropLibrary entries, one per accepted
 * receiver kind. In the state field, bit 0 marks cached mode and bit 1 uncached mode; the exclude
 * field records that cached mode was given up. When no mode fits the receiver, execute drops to
 * the interpreter, and executeAndSpecialize, under the node lock, either prepends a cache entry
 * or, once three exist, switches for good to the uncached library.
 */
package org.graalvm.polybench.micro.expr;

import com.oracle.truffle.api.CompilerDirectives;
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

@GeneratedBy(ReadMemberExpression.class)
public final class ReadMemberExpressionNodeGen extends ReadMemberExpression {

    /**
     * Shared factory that creates a cached library per receiver and hands out the uncached
     * library.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * CompilationFinal lets compiled code fold the state bits as constants, so every change to
     * them must be preceded by invalidation.
     */
    @CompilerDirectives.CompilationFinal private volatile int state;
    /**
     * Bit 0 is set once the cache overflowed; after that no entry is ever added, even though
     * readCache is then null.
     */
    @CompilerDirectives.CompilationFinal private volatile int exclude;
    /**
     * Head of the cache list; new entries are prepended, so the newest receiver kind is tested
     * first.
     */
    @Child private ReadCacheEntry readCache;
    @Child private Expression receiver;

    private ReadMemberExpressionNodeGen(String member, Expression receiver) {
        super(member);
        this.receiver = receiver;
    }

    @Override
    @ExplodeLoop
    public Object execute(VirtualFrame frameValue) {
        int stateValue = this.state;
        // The receiver is evaluated before any state check, so the child runs exactly once per
        // execution, whichever path follows.
        Object receiverValue = this.receiver.execute(frameValue);
        if (stateValue != 0) {
            if ((stateValue & 0b1) != 0 /* is-state_0 doRead(Object, InteropLibrary) */) {
                ReadCacheEntry entry = this.readCache;
                // ExplodeLoop unrolls this walk in compiled code, which works because the list
                // never grows past three entries.
                while (entry != null) {
                    if (entry.interop.accepts(receiverValue)) {
                        return doRead(receiverValue, entry.interop);
                    }
                    entry = entry.next;
                }
            }
            if ((stateValue & 0b10) != 0 /* is-state_0 uncached doRead(Object, InteropLibrary) */) {
                return doReadUncachedBoundary(stateValue, receiverValue);
            }
        }
        // No active mode accepted the receiver, so the state is about to change and the compiled
        // code must be discarded first.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(receiverValue);
    }

    @CompilerDirectives.TruffleBoundary
    private Object doReadUncachedBoundary(int stateValue, Object receiverValue) {
        // Marks this node as the current encapsulating node while the uncached library runs, so
        // errors get this node's location; the finally block restores the previous one.
        EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
        Node previous = encapsulating.set(this);
        try {
            InteropLibrary uncachedInterop = INTEROP_LIBRARY.getUncached(receiverValue);
            return this.doRead(receiverValue, uncachedInterop);
        } finally {
            encapsulating.set(previous);
        }
    }

    private Object executeAndSpecialize(Object receiverValue) {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        try {
            // State and exclude are re-read under the lock because another thread may have
            // specialized since execute read them.
            int stateValue = this.state;
            int exclude = this.exclude;
            if (exclude == 0) {
                int count = 0;
                ReadCacheEntry entry = this.readCache;
                if ((stateValue & 0b1) != 0 /* is-active_ doRead(Object, InteropLibrary) */) {
                    while (entry != null) {
                        if (entry.interop.accepts(receiverValue)) {
                            break;
                        }
                        entry = entry.next;
                        count++;
                    }
                }
                // Example: a fourth receiver kind walks all three entries, leaving count at 3 and
                // entry null, so no entry is added and control falls through to the uncached
                // switch.
                if (entry == null) {
                    if (count < 3) {
                        entry = this.insert(new ReadCacheEntry(this.readCache));
                        entry.interop = entry.insertAccessor(INTEROP_LIBRARY.create(receiverValue));
                        // Makes the new entry's fields visible before it is published as the list
                        // head, because execute walks the list without taking the lock.
                        VarHandle.storeStoreFence();
                        this.readCache = entry;
                        stateValue = stateValue | 0b1 /* add-active doRead(Object, InteropLibrary) */;
                        this.state = stateValue;
                    }
                }
                if (entry != null) {
                    // The lock is released before doRead, which can throw an EvalError or run
                    // arbitrary interop code.
                    lock.unlock();
                    hasLock = false;
                    return doRead(receiverValue, entry.interop);
                }
            }
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node previous = encapsulating.set(this);
            try {
                InteropLibrary uncachedInterop = INTEROP_LIBRARY.getUncached(receiverValue);
                // Switching modes sets the exclude bit, drops the cache list and moves state from
                // bit 0 to bit 1; execute then goes straight to the uncached boundary.
                exclude = exclude | 0b1 /* add-exclude doRead(Object, InteropLibrary) */;
                this.exclude = exclude;
                this.readCache = null;
                stateValue = stateValue & ~0b1 /* remove-active doRead(Object, InteropLibrary) */;
                stateValue = stateValue | 0b10 /* add-active uncached doRead(Object, InteropLibrary) */;
                this.state = stateValue;
                lock.unlock();
                hasLock = false;
                return doRead(receiverValue, uncachedInterop);
            } finally {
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
        int stateValue = this.state;
        if (stateValue == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            // The expression clears the lowest set bit, so it is zero only when exactly one mode
            // is active; for example 0b10 & 0b01 is 0.
            if ((stateValue & (stateValue - 1)) == 0 /* is-single-active */) {
                ReadCacheEntry entry = this.readCache;
                // A null cache with one active bit means uncached-only mode, which counts as
                // monomorphic, as does a single cache entry.
                if (entry == null || entry.next == null) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }
    }

    /**
     * Builds the node with the member name and adopts the given expression as its receiver child.
     */
    public static ReadMemberExpression create(String member, Expression receiver) {
        return new ReadMemberExpressionNodeGen(member, receiver);
    }

    @GeneratedBy(ReadMemberExpression.class)
    private static final class ReadCacheEntry extends Node {

        /**
         * Both fields are children, so the entries and their libraries are adopted into the node
         * tree.
         */
        @Child ReadCacheEntry next;
        @Child InteropLibrary interop;

        ReadCacheEntry(ReadCacheEntry next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T accessor) {
            return super.insert(accessor);
        }

    }
}
