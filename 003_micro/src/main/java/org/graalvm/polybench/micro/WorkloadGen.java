/*
 * Routes interop execute and isExecutable calls on Runner.Workload receivers to
 * Runner.Workload.Execute and to the receiver's own isExecutable. The static initializer registers
 * an export whose uncached library sends every call to doGeneric through the shared uncached
 * IndirectCallNode. Its cached library is one node per call site and keeps a linked list of at
 * most three DirectCallNodes, matched by identity against the receiver's workload call target.
 * When a target cannot be cached, the node drops the list and switches for good to a single
 * IndirectCallNode. stateBits and excludeBits record which path is active and which is ruled out,
 * and they change only while the node lock is held.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.VarHandle;
import java.util.concurrent.locks.Lock;

@GeneratedBy(Runner.Workload.class)
final class WorkloadGen {

    private WorkloadGen() {
    }

    /**
     * Resolved once and used only inside assertions, to check that Workload receivers are not set
     * up for dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when WorkloadGen is initialized and binds InteropLibraryExports to
        // Runner.Workload.
        LibraryExport.register(Runner.Workload.class, new InteropLibraryExports());
    }

    @GeneratedBy(Runner.Workload.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, Runner.Workload.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof Runner.Workload;
            // The receiver is only checked by the assertion, and each call returns a new Uncached
            // instance.
            return new Uncached();
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof Runner.Workload;
            // Each call site gets its own Cached node that starts with stateBits 0, so target
            // caching is kept separately for each site.
            return new Cached();
        }

        @GeneratedBy(Runner.Workload.class)
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof Runner.Workload) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance is a plain instanceof test, and the dispatch assertion above runs
                // only when assertions are enabled.
                return receiver instanceof Runner.Workload;
            }

            @Override
            public boolean isAdoptable() {
                // Uncached is not adoptable, so it is used standalone and never inserted as a
                // child of a tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @TruffleBoundary
            @Override
            public Object execute(Object originalReceiver, Object... arguments) {
                assert accepts(originalReceiver) : "Invalid library usage. Library does not accept given receiver.";
                Runner.Workload receiver = (Runner.Workload) originalReceiver;
                // Uncached keeps no state between calls, so every execute takes doGeneric with the
                // shared uncached IndirectCallNode and no target is remembered.
                return Runner.Workload.Execute.doGeneric(receiver, arguments, IndirectCallNode.getUncached());
            }

            @TruffleBoundary
            @Override
            public boolean isExecutable(Object originalReceiver) {
                assert accepts(originalReceiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner.Workload) originalReceiver).isExecutable();
            }

        }

        @GeneratedBy(Runner.Workload.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Bit 0 means the cached list is active and bit 1 means the generic call node is
             * active; 0 means nothing has run yet. In excludeBits, bit 0 rules out the cached list
             * permanently.
             */
            @CompilationFinal private volatile int stateBits;
            @CompilationFinal private volatile int excludeBits;
            /**
             * Head of the cached-target list. New entries are prepended, so the newest target is
             * checked first.
             */
            @Child private CachedData cache;
            @Child private IndirectCallNode genericCallNode;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object originalReceiver) {
                assert !(originalReceiver instanceof Runner.Workload) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(originalReceiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return originalReceiver instanceof Runner.Workload;
            }

            @Override
            @ExplodeLoop
            public Object execute(Object originalReceiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(originalReceiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                Runner.Workload receiver = (Runner.Workload) originalReceiver;
                // The state is read once, so the checks below all see one consistent snapshot even
                // if another thread respecializes at the same time.
                int state = this.stateBits;
                if (state != 0 /* is-active */) {
                    if ((state & 0b1) != 0 /* is-state_0 doCached(Workload, Object[], DirectCallNode) */) {
                        CachedData entry = this.cache;
                        while (entry != null) {
                            // Targets are compared by identity. The first entry whose
                            // DirectCallNode holds the receiver's workload handles the call.
                            if (entry.callNode.getCallTarget() == receiver.workload) {
                                return Runner.Workload.Execute.doCached(receiver, arguments, entry.callNode);
                            }
                            entry = entry.next;
                        }
                    }
                    // Specialization clears bit 0 whenever it sets bit 1, so a list miss does not
                    // land here but falls through to respecialization.
                    if ((state & 0b10) != 0 /* is-state_0 doGeneric(Workload, Object[], IndirectCallNode) */) {
                        return Runner.Workload.Execute.doGeneric(receiver, arguments, this.genericCallNode);
                    }
                }
                // This runs when the node is uninitialized or no cached target matched. Compiled
                // code is invalidated and the node specializes in the interpreter.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(receiver, arguments);
            }

            private Object executeAndSpecialize(Runner.Workload receiver, Object[] arguments) {
                Lock lock = getLock();
                // The successful paths unlock early so the workload runs without the lock. hasLock
                // tells the finally block whether it still has to release it.
                boolean hasLock = true;
                lock.lock();
                try {
                    int state = this.stateBits;
                    int exclude = this.excludeBits;
                    // An exclude value of zero means the cached path has not yet been given up.
                    if (exclude == 0 /* is-not-exclude doCached(Workload, Object[], DirectCallNode) */) {
                        int count = 0;
                        CachedData entry = this.cache;
                        if ((state & 0b1) != 0 /* is-state_0 doCached(Workload, Object[], DirectCallNode) */) {
                            // The list is rescanned under the lock because another thread may have
                            // added this target since the fast path ran. If nothing matches,
                            // count ends up equal to the list length.
                            while (entry != null && entry.callNode.getCallTarget() != receiver.workload) {
                                entry = entry.next;
                                count++;
                            }
                        }
                        // entry is null when the list is empty, when bit 0 is clear, or when no
                        // entry matched the target.
                        if (entry == null) {
                            {
                                DirectCallNode callNode = super.insert(DirectCallNode.create(receiver.workload));
                                // If the list already holds targets A, B and C, a receiver with
                                // target D scans all three, so count is 3. No entry is added,
                                // entry stays null, and control falls to the generic path. The
                                // same happens if the new DirectCallNode reports a different
                                // target.
                                if (callNode.getCallTarget() == receiver.workload && count < 3) {
                                    entry = super.insert(new CachedData(cache));
                                    entry.callNode = entry.insertAccessor(callNode);
                                    // The fence makes the entry's callNode visible before the
                                    // entry becomes the list head, so a lock-free reader on the
                                    // fast path never sees an entry whose callNode is null.
                                    VarHandle.storeStoreFence();
                                    this.cache = entry;
                                    state = state | 0b1 /* add-state_0 doCached(Workload, Object[], DirectCallNode) */;
                                    this.stateBits = state;
                                }
                            }
                        }
                        if (entry != null) {
                            lock.unlock();
                            hasLock = false;
                            return Runner.Workload.Execute.doCached(receiver, arguments, entry.callNode);
                        }
                    }
                    // Generic switch. It installs the IndirectCallNode, excludes caching, discards
                    // the list, and swaps bit 0 for bit 1, so a state of 0b1 becomes 0b10.
                    this.genericCallNode = super.insert(IndirectCallNode.create());
                    this.excludeBits = exclude | 0b1 /* add-exclude doCached(Workload, Object[], DirectCallNode) */;
                    this.cache = null;
                    state = state & 0xfffffffe /* remove-state_0 doCached(Workload, Object[], DirectCallNode) */;
                    state = state | 0b10 /* add-state_0 doGeneric(Workload, Object[], IndirectCallNode) */;
                    this.stateBits = state;
                    // The lock is released before the call so the workload does not run while
                    // holding it.
                    lock.unlock();
                    hasLock = false;
                    return Runner.Workload.Execute.doGeneric(receiver, arguments, this.genericCallNode);
                } finally {
                    if (hasLock) {
                        // The lock is released here only when an exception left the try block
                        // before one of the early unlocks.
                        lock.unlock();
                    }
                }
            }

            @Override
            public NodeCost getCost() {
                // With state 0b1 and one entry, or state 0b10 with the cache cleared, the cost is
                // MONOMORPHIC. With two or more entries it is POLYMORPHIC.
                int state = this.stateBits;
                if (state == 0) {
                    return NodeCost.UNINITIALIZED;
                } else if ((state & (state - 1)) == 0) {
                    CachedData head = this.cache;
                    if (head == null || head.next == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public boolean isExecutable(Object originalReceiver) {
                assert accepts(originalReceiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((Runner.Workload) originalReceiver).isExecutable();
            }

            @GeneratedBy(Runner.Workload.class)
            private static final class CachedData extends Node {

                @Child CachedData next;
                @Child DirectCallNode callNode;

                CachedData(CachedData next) {
                    this.next = next;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T node) {
                    // insert is protected, so this gives the enclosing node a way to adopt
                    // callNode under this entry.
                    return super.insert(node);
                }

            }

        }

    }

}
