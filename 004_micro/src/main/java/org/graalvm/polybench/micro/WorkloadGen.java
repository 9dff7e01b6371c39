/*
 * Makes Runner.Workload objects executable through interop by registering an InteropLibrary export
 * whose execute runs the workload's call target. The uncached path always calls Execute.doGeneric
 * through the uncached IndirectCallNode. The cached path is a per-call-site inline cache. It keeps
 * up to three DirectCallNodes, one per distinct call target, in a linked list of CachedData headed
 * by cachedHead. When a further target arrives, it switches for good to a single IndirectCallNode.
 * stateBits records which mode is active and excludeFlags records that the cached mode is ruled
 * out. Each createCached call returns a fresh Cached, because its state and child nodes belong to
 * one call site.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.VarHandle;
import java.util.concurrent.locks.Lock;

@GeneratedBy(Runner.Workload.class)
@SuppressWarnings("javadoc")
final class WorkloadGen {

    /**
     * Used only by the accepts assertions, to check that a Workload receiver has no dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private WorkloadGen() {
        // no instances
    }

    static {
        // Links InteropLibrary lookups for Runner.Workload to this export when the class is
        // initialized.
        LibraryExport.register(Runner.Workload.class,
                        new InteropLibraryExports());

    }

    @GeneratedBy(Runner.Workload.class)
    @SuppressWarnings("unused")
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, Runner.Workload.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof Runner.Workload;
            // A new Uncached is built for each request, even though it keeps no fields.
            Uncached u = new Uncached();
            return u;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof Runner.Workload;
            // A fresh Cached per call site is required: it holds stateBits, the cache list and the
            // generic call node, and sharing them would mix the call targets of unrelated sites.
            return new Cached();
        }

        @DenyReplace
        @GeneratedBy(Runner.Workload.class)
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                // The instanceof test short-circuits, so the dispatch check only runs for Workload
                // receivers. The method returns the type test alone.
                assert !(receiverValue instanceof Runner.Workload) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof Runner.Workload;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Always MEGAMORPHIC, because this path never specializes.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiverValue, Object... arg0Value) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.Workload reducedReceiver = ((Runner.Workload) receiverValue);
                Object[] arg0Cast0 = (Object[]) (arg0Value);
                // The array cast is an identity. doGeneric receives the uncached IndirectCallNode,
                // so each call looks up and invokes the workload's target without caching
                // anything.
                return Runner.Workload.Execute.doGeneric(reducedReceiver, arg0Cast0, IndirectCallNode.getUncached());
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.Workload reducedReceiver = ((Runner.Workload) receiverValue);
                return reducedReceiver.isExecutable();
            }

        }

        @GeneratedBy(Runner.Workload.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Head of the cache list, with the newest entry first. It holds at most three entries
             * and is reset to null once the generic mode is chosen.
             */
            @Child private CachedData cachedHead;

            /**
             * Set only when execution switches to the generic mode. After that every call uses
             * this single IndirectCallNode.
             */
            @Child private IndirectCallNode genericCallNode;

            /**
             * Value 1 means cached entries are in use and value 2 means the generic mode is
             * active; 0 means nothing has run yet. CompilationFinal lets compiled code treat the
             * field as a constant, and volatile lets the fast path read it without the lock.
             */
            @CompilerDirectives.CompilationFinal private volatile int stateBits;
            /**
             * Value 1 means the cached mode is permanently excluded, so executeAndSpecialize goes
             * straight to the generic path.
             */
            @CompilerDirectives.CompilationFinal private volatile int excludeFlags;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof Runner.Workload) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof Runner.Workload;
            }

            @Override
            @ExplodeLoop
            public Object execute(Object receiverValue, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // Cached inserts child nodes, so it must already be adopted into an AST before it
                // executes.
                assert assertAdopted();
                Runner.Workload reducedReceiver = ((Runner.Workload) receiverValue);
                // Reading stateBits once gives every check below the same snapshot, even if
                // another thread specializes at the same time.
                int state = stateBits;
                if (state != 0) {
                    if ((state & 1) != 0) {
                        // The loop is unrolled by @ExplodeLoop, which terminates because the list
                        // never exceeds three entries. A hit requires the entry's call target to
                        // be the same object as the receiver's workload.
                        for (CachedData cacheEntry = cachedHead; cacheEntry != null; cacheEntry = cacheEntry.next) {
                            if ((cacheEntry.callNode.getCallTarget() == reducedReceiver.workload)) {
                                return Runner.Workload.Execute.doCached(reducedReceiver, arguments, cacheEntry.callNode);
                            }
                        }
                    }
                    // The generic mode handles any target and needs no match.
                    if ((state & 2) != 0) {
                        return Runner.Workload.Execute.doGeneric(reducedReceiver, arguments, genericCallNode);
                    }
                }
                // This point is reached on the first call, when state is 0, and on a cache miss.
                // Specializing changes compilation-final state, so compiled code must be
                // invalidated first.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(reducedReceiver, arguments);
            }

            private Object executeAndSpecialize(Runner.Workload reducedReceiver, Object[] arguments) {
                CachedData cacheEntry = null;
                // The lock serializes specialization between threads. hasLock records whether the
                // finally block still has to release it, because the lock is released early,
                // before the workload runs.
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state = stateBits;
                    int excludes = excludeFlags;
                    // Only while the cached mode is not excluded is it worth searching for or
                    // adding a direct entry.
                    if (excludes == 0) {
                        int count = 0;
                        cacheEntry = cachedHead;
                        // The walk counts the entries it passes. For example, with targets A, B
                        // and C cached and an unseen target D, it passes three entries and ends
                        // with count = 3 and cacheEntry = null.
                        if ((state & 1) != 0) {
                            while (cacheEntry != null && (cacheEntry.callNode.getCallTarget() != reducedReceiver.workload)) {
                                cacheEntry = cacheEntry.next;
                                count++;
                            }
                        }
                        if (cacheEntry == null) {
                            // The DirectCallNode is created and inserted before the limit check.
                            // Its target is compared with the workload on the next test.
                            DirectCallNode directCallNode = super.insert(DirectCallNode.create(reducedReceiver.workload));
                            // at most three call targets are cached before going generic
                            if (directCallNode.getCallTarget() == reducedReceiver.workload && count < 3) {
                                // The new entry takes the old head as next, so it becomes first in
                                // the list while the older entries stay reachable behind it.
                                cacheEntry = super.insert(new CachedData(cachedHead));
                                cacheEntry.callNode = cacheEntry.insertAccessor(directCallNode);
                                // The fence makes the entry's fields visible to other threads
                                // before cachedHead publishes it. This matters because the fast
                                // path walks the list without taking the lock.
                                VarHandle.storeStoreFence();
                                cachedHead = cacheEntry;
                                state |= 1;
                                stateBits = state;
                            }
                        }
                        // The entry is either an existing match, for example one added by another
                        // thread, or the one just added. The lock is released before the call so
                        // the workload never runs while holding it.
                        if (cacheEntry != null) {
                            lock.unlock();
                            hasLock = false;
                            return Runner.Workload.Execute.doCached(reducedReceiver, arguments, cacheEntry.callNode);
                        }
                    }
                    // The switch to generic happens here. For target D in the example above, count
                    // < 3 fails, so the cached mode is excluded, the list is dropped, and state
                    // goes from 1 to 2.
                    genericCallNode = super.insert(IndirectCallNode.create());
                    excludes |= 1;
                    excludeFlags = excludes;
                    cachedHead = null;
                    // The 0xFFFFFFFE mask clears only bit value 1 (cached), leaving any other bits
                    // intact.
                    state = state & 0xFFFFFFFE;
                    state |= 2;
                    stateBits = state;
                    lock.unlock();
                    hasLock = false;

                    // The generic call also runs outside the lock.
                    return Runner.Workload.Execute.doGeneric(reducedReceiver, arguments, genericCallNode);
                } finally {
                    // This only runs when an exception left before either explicit unlock. In that
                    // case the lock is still held and has to be released here.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public NodeCost getCost() {
                // (state & (state - 1)) == 0 holds when exactly one bit is set. For example, state
                // 2 (generic) has cachedHead null and gives MONOMORPHIC, while state 1 with two
                // entries falls through to POLYMORPHIC.
                int state = stateBits;
                if (state == 0) {
                    return NodeCost.UNINITIALIZED;
                } else if ((state & (state - 1)) == 0) {
                    CachedData cacheEntry = cachedHead;
                    if (cacheEntry == null || cacheEntry.next == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            public boolean isExecutable(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // This forwards to Workload.isExecutable. It does not consult the cache state.
                assert assertAdopted();
                Runner.Workload reducedReceiver = ((Runner.Workload) receiverValue);
                return reducedReceiver.isExecutable();
            }

            @GeneratedBy(Runner.Workload.class)
            private static final class CachedData extends Node {

                @Child CachedData next;
                @Child DirectCallNode callNode;

                CachedData(CachedData next) {
                    this.next = next;
                }

                @SuppressWarnings("unchecked")
                <T extends Node> T insertAccessor(T n) {
                    return (T) super.insert(n);
                }

                @Override
                public NodeCost getCost() {
                    // NONE, because the owning Cached reports the cost for the whole cache.
                    return NodeCost.NONE;
                }

            }

        }

    }
}
