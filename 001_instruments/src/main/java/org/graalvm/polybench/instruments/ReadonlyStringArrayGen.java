/*
 * Gives MemoryUsageInstrument.ReadonlyStringArray objects read-only interop array behaviour.
 * Callers can test for array elements, get the size, check whether an index is readable, and read
 * an element. No write or remove messages are exported. When this class is loaded, its static
 * block registers an InteropLibraryExports object. That export returns one shared Cached library
 * and one shared Uncached library for every receiver. Each message is forwarded to the receiver's
 * method of the same name, and the receiver's exceptions pass straight through.
 */
package org.graalvm.polybench.instruments;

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

@GeneratedBy(MemoryUsageInstrument.ReadonlyStringArray.class)
final class ReadonlyStringArrayGen {

    /**
     * Used only inside the accepts assertions, to check that accepted receivers have no dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs when the class is initialized. It makes these exports visible to InteropLibrary
        // lookups for ReadonlyStringArray receivers.
        LibraryExport.register(MemoryUsageInstrument.ReadonlyStringArray.class, new InteropLibraryExports());
    }

    private ReadonlyStringArrayGen() {
    }

    @GeneratedBy(MemoryUsageInstrument.ReadonlyStringArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Singletons are used because neither library stores per-receiver state.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();
        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, MemoryUsageInstrument.ReadonlyStringArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemoryUsageInstrument.ReadonlyStringArray;
            // The same UNCACHED instance is returned for every ReadonlyStringArray receiver.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryUsageInstrument.ReadonlyStringArray;
            // The single CACHE instance is likewise shared across receivers.
            return CACHE;
        }

        @GeneratedBy(MemoryUsageInstrument.ReadonlyStringArray.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryUsageInstrument.ReadonlyStringArray) || ReadonlyStringArrayGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // An instanceof test, so subclasses are accepted. A null receiver returns false,
                // and the assertion skips it.
                return receiver instanceof MemoryUsageInstrument.ReadonlyStringArray;
            }

            @Override
            public boolean isAdoptable() {
                // As a shared instance it reports that it is not adoptable, so it is never placed
                // as a child node.
                return false;
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The receiver alone decides whether it presents array elements. Callers check
                // this before asking for the size or reading an element.
                return ((MemoryUsageInstrument.ReadonlyStringArray) receiver).hasArrayElements();
            }

            @Override
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The long index is forwarded unchanged, including negative or out-of-range
                // values. Any InvalidArrayIndexException the receiver throws reaches the caller.
                return ((MemoryUsageInstrument.ReadonlyStringArray) receiver).readArrayElement(index);
            }

            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The size is reported as a long, as interop requires. Valid indices run from 0 to
                // size minus one.
                return ((MemoryUsageInstrument.ReadonlyStringArray) receiver).getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Lets callers test an index, for example before a loop over 0 to size minus one,
                // without catching exceptions from readArrayElement.
                return ((MemoryUsageInstrument.ReadonlyStringArray) receiver).isArrayElementReadable(index);
            }
        }

        /**
         * DenyReplace keeps this shared uncached instance from being replaced.
         */
        @GeneratedBy(MemoryUsageInstrument.ReadonlyStringArray.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryUsageInstrument.ReadonlyStringArray) || ReadonlyStringArrayGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryUsageInstrument.ReadonlyStringArray;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Megamorphic, because this one instance serves every ReadonlyStringArray
                // receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same forwarding as the cached hasArrayElements, but behind a Truffle boundary.
                return ((MemoryUsageInstrument.ReadonlyStringArray) receiver).hasArrayElements();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Out-of-range or unsupported reads surface as the receiver's own exception.
                return ((MemoryUsageInstrument.ReadonlyStringArray) receiver).readArrayElement(index);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Returns the receiver's size directly. It is not cached between calls.
                return ((MemoryUsageInstrument.ReadonlyStringArray) receiver).getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Returns the receiver's answer for this index unchanged.
                return ((MemoryUsageInstrument.ReadonlyStringArray) receiver).isArrayElementReadable(index);
            }
        }
    }
}
