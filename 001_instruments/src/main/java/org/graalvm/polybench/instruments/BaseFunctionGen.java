/*
 * Gives MemoryUsageInstrument.BaseFunction objects interop behaviour, so interop callers can ask
 * whether one is executable and then call it. When this class is loaded, its static block
 * registers an InteropLibraryExports object with LibraryExport. That export builds a new Cached or
 * Uncached library for each receiver it is asked about. Each library records the receiver's
 * concrete class, accepts only receivers of exactly that class, and forwards isExecutable and
 * execute to the receiver. The Cached library relies on exact casts and reports monomorphic cost.
 * The Uncached library runs behind Truffle boundaries and cannot be adopted into a node tree.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(MemoryUsageInstrument.BaseFunction.class)
public final class BaseFunctionGen {

    /**
     * Used only inside the accepts assertions, to confirm that an accepted receiver does not also
     * supply a dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // This registration happens when the class is initialized. Without it, InteropLibrary
        // lookups for BaseFunction receivers would not reach these exports.
        LibraryExport.register(MemoryUsageInstrument.BaseFunction.class, new InteropLibraryExports());
    }

    private BaseFunctionGen() {
    }

    @GeneratedBy(MemoryUsageInstrument.BaseFunction.class)
    public static class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary for BaseFunction receivers. The remaining flag
            // and count arguments are passed to LibraryExport unchanged.
            super(InteropLibrary.class, MemoryUsageInstrument.BaseFunction.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemoryUsageInstrument.BaseFunction;
            // Unlike a shared singleton, a new library is built on each call, because every
            // library stores the class of the receiver it was made for.
            return new InteropLibraryExports.Uncached(receiver);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryUsageInstrument.BaseFunction;
            return new InteropLibraryExports.Cached(receiver);
        }

        @GeneratedBy(MemoryUsageInstrument.BaseFunction.class)
        public static class Cached extends InteropLibrary {

            private final Class<? extends MemoryUsageInstrument.BaseFunction> receiverClass;

            protected Cached(Object receiver) {
                MemoryUsageInstrument.BaseFunction r = (MemoryUsageInstrument.BaseFunction) receiver;
                // Stores the concrete runtime class, which may be a subclass of BaseFunction.
                // accepts compares against it exactly, so a library made for one subclass rejects
                // every other subclass.
                this.receiverClass = r.getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                // With assertions enabled, a receiver of the stored class that also returns a
                // dynamic dispatch target fails here, because this export does not expect dynamic
                // dispatch.
                assert receiver.getClass() != this.receiverClass || BaseFunctionGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // An exact class match is required. For example, a library built for subclass A
                // returns false for a plain BaseFunction and for a sibling subclass B, even though
                // both are BaseFunction instances.
                return CompilerDirectives.isExact(receiver, this.receiverClass);
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // castExact lets the compiler treat the receiver as exactly receiverClass. That is
                // valid only because accepts has already held for this receiver.
                return CompilerDirectives.castExact(receiver, this.receiverClass).isExecutable();
            }

            @Override
            public Object execute(Object originalReceiver, Object... args) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(originalReceiver) : "Invalid library usage. Library does not accept given receiver.";
                MemoryUsageInstrument.BaseFunction receiver = CompilerDirectives.castExact(originalReceiver, this.receiverClass);
                // Passes this library as the second argument, so the receiver's execute gets the
                // library it was called through. Arity, type and unsupported-message exceptions
                // from the receiver propagate unchanged.
                return receiver.execute(args, this);
            }

            @Override
            public NodeCost getCost() {
                // Monomorphic, because each cached library serves a single concrete receiver
                // class.
                return NodeCost.MONOMORPHIC;
            }
        }

        @GeneratedBy(MemoryUsageInstrument.BaseFunction.class)
        public static class Uncached extends InteropLibrary {

            private final Class<? extends MemoryUsageInstrument.BaseFunction> receiverClass;

            protected Uncached(Object receiver) {
                MemoryUsageInstrument.BaseFunction r = (MemoryUsageInstrument.BaseFunction) receiver;
                this.receiverClass = r.getClass();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != this.receiverClass || BaseFunctionGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return CompilerDirectives.isExact(receiver, this.receiverClass);
            }

            @Override
            public final boolean isAdoptable() {
                // Returning false keeps this library from being inserted as a child of any node.
                // It is used standalone instead.
                return false;
            }

            @Override
            public final NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // A plain cast is used here instead of castExact, because this path runs behind a
                // Truffle boundary and is not compiled into the caller.
                return ((MemoryUsageInstrument.BaseFunction) receiver).isExecutable();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object execute(Object originalReceiver, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                assert accepts(originalReceiver) : "Invalid library usage. Library does not accept given receiver.";
                MemoryUsageInstrument.BaseFunction receiver = (MemoryUsageInstrument.BaseFunction) originalReceiver;
                // Forwards to the same receiver execute as the Cached path, but with the uncached
                // library as the second argument.
                return receiver.execute(args, this);
            }
        }
    }
}
