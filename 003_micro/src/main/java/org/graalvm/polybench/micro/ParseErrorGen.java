/*
 * Makes ParseError answer Truffle's InteropLibrary getExceptionType message, so interop callers
 * can see it is a parse error. Class initialisation runs the static block, which registers a
 * single export. From that export the runtime obtains cached and uncached library objects, one new
 * object per receiver, each pinned to that receiver's exact runtime class. An object accepts only
 * values of that precise class and forwards getExceptionType to ParseError.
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

@GeneratedBy(ParseError.class)
@SuppressWarnings("unused")
public final class ParseErrorGen {

    /**
     * Resolved once and read only by the accepts assertions, which fail if an accepted ParseError
     * also declares dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private ParseErrorGen() {
    }

    static {
        LibraryExport.register(ParseError.class, new InteropLibraryExports());
    }

    @GeneratedBy(ParseError.class)
    public static class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, ParseError.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof ParseError;
            return new Uncached(receiverValue);
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof ParseError;
            // Allocates per receiver because the Cached object captures the receiver's class. A
            // non-ParseError argument trips the assertion, or with assertions off fails the cast
            // in the constructor.
            return new Cached(receiverValue);
        }

        @GeneratedBy(ParseError.class)
        public static class Cached extends InteropLibrary {

            private final Class<? extends ParseError> receiverClass;

            protected Cached(Object receiverValue) {
                receiverClass = ((ParseError) receiverValue).getClass();
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert receiverValue.getClass() != receiverClass || ParseErrorGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Exact class match only: an instance created for ParseError turns away an
                // instance of a ParseError subclass, which must get a library built for that
                // subclass.
                return CompilerDirectives.isExact(receiverValue, receiverClass);
            }

            public ExceptionType getExceptionType(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // The exact cast relies on accepts having passed, so callers must check acceptance
                // before sending this message.
                return CompilerDirectives.castExact(receiverValue, receiverClass).getExceptionType();
            }

        }

        @GeneratedBy(ParseError.class)
        public static class Uncached extends InteropLibrary {

            private final Class<? extends ParseError> receiverClass;

            protected Uncached(Object receiverValue) {
                receiverClass = ((ParseError) receiverValue).getClass();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                assert receiverValue.getClass() != receiverClass || ParseErrorGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return CompilerDirectives.isExact(receiverValue, receiverClass);
            }

            /**
             * Never adopted and reports MEGAMORPHIC cost; its messages run behind a
             * TruffleBoundary, outside partial evaluation.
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
                // Same delegation as the cached path, with an ordinary cast because this runs
                // behind the boundary.
                return ((ParseError) receiverValue).getExceptionType();
            }

        }

    }

}
