/*
 * Connects EvalError to Truffle's InteropLibrary so other languages can query its exception type.
 * The static block registers one export when the class is initialised. The interop runtime then
 * asks that export for cached or uncached library instances, each built for one receiver and
 * remembering that receiver's exact class. Both kinds accept only values of exactly that class and
 * answer getExceptionType by delegating to EvalError.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ExceptionType;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(EvalError.class)
@SuppressWarnings("unused")
public final class EvalErrorGen {

    /**
     * Used only inside assertions, to confirm that an accepted EvalError does not also use dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private EvalErrorGen() {
    }

    static {
        LibraryExport.register(EvalError.class, new InteropLibraryExports());
    }

    @GeneratedBy(EvalError.class)
    public static class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, EvalError.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof EvalError;
            return new Uncached(receiverValue);
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof EvalError;
            return new Cached(receiverValue);
        }

        @GeneratedBy(EvalError.class)
        public static class Cached extends InteropLibrary {

            private final Class<? extends EvalError> receiverClass;

            protected Cached(Object receiverValue) {
                receiverClass = ((EvalError) receiverValue).getClass();
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert receiverValue.getClass() != receiverClass || EvalErrorGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // isExact refuses subclasses: an instance built for EvalError rejects a value
                // whose class extends EvalError, so that value needs an instance built for its own
                // class.
                return CompilerDirectives.isExact(receiverValue, receiverClass);
            }

            public ExceptionType getExceptionType(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // castExact is sound only because accepts held first; the assert re-checks that
                // when assertions are enabled.
                return CompilerDirectives.castExact(receiverValue, receiverClass).getExceptionType();
            }

        }

        @GeneratedBy(EvalError.class)
        public static class Uncached extends InteropLibrary {

            private final Class<? extends EvalError> receiverClass;

            protected Uncached(Object receiverValue) {
                receiverClass = ((EvalError) receiverValue).getClass();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                assert receiverValue.getClass() != receiverClass || EvalErrorGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return CompilerDirectives.isExact(receiverValue, receiverClass);
            }

            /**
             * Uncached instances are never adopted into a node tree and report MEGAMORPHIC cost.
             * Each message runs behind a TruffleBoundary, so compiled code calls it rather than
             * inlining it.
             */
            @Override
            public final boolean isAdoptable() {
                return false;
            }

            @Override
            public final NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public ExceptionType getExceptionType(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // A plain cast suffices here because this body sits behind a TruffleBoundary and
                // is not partially evaluated.
                return ((EvalError) receiverValue).getExceptionType();
            }

        }

    }

}
