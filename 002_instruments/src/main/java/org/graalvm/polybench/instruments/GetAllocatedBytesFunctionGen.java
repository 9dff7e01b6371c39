/*
 * Supplies the InteropLibrary implementation that lets guest code ask whether a
 * GetAllocatedBytesFunction is executable and call it. Loading the class registers
 * InteropLibraryExports for that receiver class. The exports hand out either a Cached library
 * bound to one receiver's exact class or an Uncached one for slow-path calls. Both check
 * acceptance under assertions and then forward isExecutable and execute to the receiver's own
 * methods.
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

@GeneratedBy(AllocatedBytesInstrument.GetAllocatedBytesFunction.class)
public final class GetAllocatedBytesFunctionGen {
    /**
     * Resolved once and used only inside assertions, to check that an accepted receiver does not
     * also request dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private GetAllocatedBytesFunctionGen() {
    }

    static {
        // Ties the export to GetAllocatedBytesFunction when this class is initialized, so library
        // lookups for that receiver class can find these implementations.
        LibraryExport.register(AllocatedBytesInstrument.GetAllocatedBytesFunction.class, new InteropLibraryExports());
    }

    @GeneratedBy(AllocatedBytesInstrument.GetAllocatedBytesFunction.class)
    public static class InteropLibraryExports extends LibraryExport<InteropLibrary> {
        private InteropLibraryExports() {
            // Fixes the library to InteropLibrary and the receiver type to
            // GetAllocatedBytesFunction.
            super(InteropLibrary.class, AllocatedBytesInstrument.GetAllocatedBytesFunction.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // Checked only when assertions are enabled; otherwise a wrong receiver fails with a
            // ClassCastException in the Uncached constructor.
            assert receiver instanceof AllocatedBytesInstrument.GetAllocatedBytesFunction;
            return new Uncached(receiver);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof AllocatedBytesInstrument.GetAllocatedBytesFunction;
            return new Cached(receiver);
        }

        @GeneratedBy(AllocatedBytesInstrument.GetAllocatedBytesFunction.class)
        public static class Cached extends InteropLibrary {
            /**
             * The receiver's runtime class, captured at creation; accepts compares against it, so
             * a different subclass needs its own library instance.
             */
            private final Class<? extends AllocatedBytesInstrument.GetAllocatedBytesFunction> receiverClass;

            protected Cached(Object receiver) {
                receiverClass = ((AllocatedBytesInstrument.GetAllocatedBytesFunction) receiver).getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                // Runs only when assertions are enabled, and only when the classes match: such a
                // receiver must not also declare dynamic dispatch.
                assert receiver.getClass() != receiverClass ||
                                DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Exact match only: a library built for class A rejects an instance of a subclass
                // B of A.
                return CompilerDirectives.isExact(receiver, receiverClass);
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // After accepts has passed, castExact lets the compiler treat the receiver as
                // exactly receiverClass.
                return CompilerDirectives.castExact(receiver, receiverClass).isExecutable();
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Passes the argument array through unchanged; type, arity and unsupported-message
                // exceptions come from the receiver's execute.
                return CompilerDirectives.castExact(receiver, receiverClass).execute(arguments);
            }
        }

        @GeneratedBy(AllocatedBytesInstrument.GetAllocatedBytesFunction.class)
        public static class Uncached extends InteropLibrary {
            private final Class<? extends AllocatedBytesInstrument.GetAllocatedBytesFunction> receiverClass;

            protected Uncached(Object receiver) {
                // Like the cached variant, records the exact runtime class, so accepts behaves
                // identically.
                receiverClass = ((AllocatedBytesInstrument.GetAllocatedBytesFunction) receiver).getClass();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass ||
                                DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return CompilerDirectives.isExact(receiver, receiverClass);
            }

            @Override
            public final boolean isAdoptable() {
                return false;
            }

            @Override
            public final NodeCost getCost() {
                // Reported as megamorphic because one uncached instance serves calls without
                // specializing on them.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Uses a plain cast rather than castExact, since this path gains nothing from
                // exact-type information.
                return ((AllocatedBytesInstrument.GetAllocatedBytesFunction) receiver).isExecutable();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Forwards to the receiver's execute, with the same argument handling and
                // exceptions as the cached path.
                return ((AllocatedBytesInstrument.GetAllocatedBytesFunction) receiver).execute(arguments);
            }
        }
    }
}
