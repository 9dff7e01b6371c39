/*
 * Makes Runner.MemberList objects usable as read-only interop arrays by registering an
 * InteropLibrary export for that class. Each of the four array messages checks the receiver type,
 * casts it, and forwards to the MemberList method of the same name, passing arguments and
 * exceptions through unchanged. The static initializer registers the export once, when the class
 * is initialized. After that, createCached and createUncached each hand out one shared instance.
 * Uncached wraps every message in a Truffle boundary and reports itself as megamorphic, while
 * Cached leaves the calls open so compiled code can inline the forwarding.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(Runner.MemberList.class)
@SuppressWarnings("javadoc")
final class MemberListGen {

    /**
     * Used only inside the accepts assertions, to check that a MemberList receiver does not also
     * name a dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private MemberListGen() {
        // no instances
    }

    static {
        // Binds InteropLibrary messages for Runner.MemberList to InteropLibraryExports, so the
        // library lookup can find these implementations for such receivers.
        LibraryExport.register(Runner.MemberList.class,
                        new InteropLibraryExports());

    }

    @GeneratedBy(Runner.MemberList.class)
    @SuppressWarnings("unused")
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Declares which library (InteropLibrary) and which receiver class (Runner.MemberList)
            // this export serves.
            super(InteropLibrary.class, Runner.MemberList.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            // The library machinery must only ask for this export with a MemberList receiver; the
            // assertion checks that precondition when assertions are enabled.
            assert receiverValue instanceof Runner.MemberList;
            // Every call returns the same UNCACHED object. Uncached has no fields, so one instance
            // gives the same results for every receiver.
            Uncached u = UNCACHED;
            return u;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof Runner.MemberList;
            // Cached also has no fields and is not adoptable, so one shared instance can serve
            // every call site and no node tree takes ownership of it.
            return CACHE;
        }

        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        @GeneratedBy(Runner.MemberList.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                // The instanceof test short-circuits, so the dispatch lookup only runs for
                // MemberList receivers. The return value is the plain type test, and any other
                // object is rejected.
                assert !(receiverValue instanceof Runner.MemberList) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof Runner.MemberList;
            }

            @Override
            public boolean isAdoptable() {
                // Returning false keeps the shared instance from being adopted as a child of any
                // AST.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC marks this as the fallback that handles any accepted receiver
                // without specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiverValue) {
                // The assertion only runs with -ea. Without it, a wrong receiver fails at the cast
                // below with a ClassCastException instead.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.MemberList reducedReceiver = ((Runner.MemberList) receiverValue);
                return reducedReceiver.hasArrayElements();
            }

            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.MemberList reducedReceiver = ((Runner.MemberList) receiverValue);
                // The (long) cast widens the value that MemberList.getArraySize returns to the
                // long that the interop protocol uses for sizes.
                return (long) reducedReceiver.getArraySize();
            }

            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiverValue, long arg0Value) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.MemberList reducedReceiver = ((Runner.MemberList) receiverValue);
                // The index is passed through unchanged, even when it is negative. Any range check
                // is left to MemberList.readArrayElement, and its exceptions reach the caller as
                // they are.
                long arg0Cast0 = (arg0Value);
                return reducedReceiver.readArrayElement(arg0Cast0);
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiverValue, long arg0Value) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.MemberList reducedReceiver = ((Runner.MemberList) receiverValue);
                long arg0Cast0 = (arg0Value);
                return reducedReceiver.isArrayElementReadable(arg0Cast0);
            }
        }

        @GeneratedBy(Runner.MemberList.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof Runner.MemberList) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof Runner.MemberList;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, for the same reason as Uncached: one CACHE instance is shared by
                // all users.
                return false;
            }

            public boolean hasArrayElements(Object receiverValue) {
                // This assertion has the same effect as in Uncached. It only runs with -ea, and
                // otherwise the cast is what rejects a foreign receiver.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.MemberList reducedReceiver = ((Runner.MemberList) receiverValue);
                return reducedReceiver.hasArrayElements();
            }

            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.MemberList reducedReceiver = ((Runner.MemberList) receiverValue);
                return (long) reducedReceiver.getArraySize();
            }

            public Object readArrayElement(Object receiverValue, long arg0Value) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.MemberList reducedReceiver = ((Runner.MemberList) receiverValue);
                long arg0Cast0 = (arg0Value);
                return reducedReceiver.readArrayElement(arg0Cast0);
            }

            public boolean isArrayElementReadable(Object receiverValue, long arg0Value) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner.MemberList reducedReceiver = ((Runner.MemberList) receiverValue);
                long arg0Cast0 = (arg0Value);
                return reducedReceiver.isArrayElementReadable(arg0Cast0);
            }
        }
    }
}
