/*
 * Lets interop clients treat a Runner.MemberList as an array that can be read. Class
 * initialisation runs the static block, which registers one export. The library objects keep no
 * per-receiver state, so createCached and createUncached return the same two shared objects for
 * every receiver. Each of the four array messages asserts the receiver is accepted, casts it and
 * forwards to the Runner.MemberList method of the same name, so size, bounds and errors are all
 * decided there.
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
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(Runner.MemberList.class)
@SuppressWarnings("unused")
final class MemberListGen {

    /**
     * Looked up once and read only inside the accepts assertions, which fail if a MemberList also
     * uses dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private MemberListGen() {
    }

    static {
        LibraryExport.register(Runner.MemberList.class, new InteropLibraryExports());
    }

    @GeneratedBy(Runner.MemberList.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * One stateless instance of each kind serves every MemberList receiver, which is why
         * neither may be adopted into a node tree.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, Runner.MemberList.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof Runner.MemberList;
            // Returns the shared object without allocating; the receiver is checked only by the
            // assertion.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof Runner.MemberList;
            return CACHE;
        }

        @GeneratedBy(Runner.MemberList.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof Runner.MemberList) || MemberListGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // An instanceof test, not an exact class test, so any subclass of
                // Runner.MemberList is accepted by the same shared instance.
                return receiverValue instanceof Runner.MemberList;
            }

            @Override
            public boolean isAdoptable() {
                // Adoption would set a parent on a node, and this shared instance cannot belong to
                // every caller's tree at once, so it opts out.
                return false;
            }

            @Override
            public boolean hasArrayElements(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner.MemberList) receiverValue).hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // Any UnsupportedMessageException from MemberList.getArraySize reaches the interop
                // caller unchanged.
                return ((Runner.MemberList) receiverValue).getArraySize();
            }

            @Override
            public Object readArrayElement(Object receiverValue, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // The interop index is a long and is passed straight through; range checks and any
                // InvalidArrayIndexException come from MemberList.readArrayElement.
                return ((Runner.MemberList) receiverValue).readArrayElement(index);
            }

            @Override
            public boolean isArrayElementReadable(Object receiverValue, long index) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // Answers without throwing, so a caller can test an index before calling
                // readArrayElement.
                return ((Runner.MemberList) receiverValue).isArrayElementReadable(index);
            }

        }

        @GeneratedBy(Runner.MemberList.class)
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof Runner.MemberList) || MemberListGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof Runner.MemberList;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC marks this as the generic path that serves any MemberList without
                // specialising.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner.MemberList) receiverValue).hasArrayElements();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner.MemberList) receiverValue).getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiverValue, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner.MemberList) receiverValue).readArrayElement(index);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiverValue, long index) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner.MemberList) receiverValue).isArrayElementReadable(index);
            }

        }

    }

}
