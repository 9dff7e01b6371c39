/*
 * Gives MemoryUsageInstrument.ReadOnlyProperties objects interop member access. Callers can test
 * for members, list them, check whether a name is readable, and read a value. No messages for
 * writing, removing or invoking members are exported. When this class is loaded, its static block
 * registers an InteropLibraryExports object. That export returns one shared Cached library and one
 * shared Uncached library for every receiver. Each of the four messages is forwarded to the method
 * of the same name on the receiver, and the receiver's exceptions pass straight through.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(MemoryUsageInstrument.ReadOnlyProperties.class)
final class ReadOnlyPropertiesGen {

    /**
     * Used only inside the accepts assertions, to make sure accepted receivers declare no dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registration happens when the class is initialized. Without it, lookups for
        // ReadOnlyProperties receivers would not find these exports.
        LibraryExport.register(MemoryUsageInstrument.ReadOnlyProperties.class, new InteropLibraryExports());
    }

    private ReadOnlyPropertiesGen() {
    }

    @GeneratedBy(MemoryUsageInstrument.ReadOnlyProperties.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Shared singletons are possible because neither library records anything about a
         * particular receiver.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();
        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, MemoryUsageInstrument.ReadOnlyProperties.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemoryUsageInstrument.ReadOnlyProperties;
            // Every ReadOnlyProperties receiver gets this same UNCACHED instance.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryUsageInstrument.ReadOnlyProperties;
            // The single CACHE instance is likewise shared by all receivers.
            return CACHE;
        }

        @GeneratedBy(MemoryUsageInstrument.ReadOnlyProperties.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryUsageInstrument.ReadOnlyProperties) || ReadOnlyPropertiesGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // An instanceof test, so subclasses are accepted. A null receiver yields false,
                // and the assertion is skipped for it.
                return receiver instanceof MemoryUsageInstrument.ReadOnlyProperties;
            }

            @Override
            public boolean isAdoptable() {
                // Being one shared instance, it reports that it is not adoptable, so it is never
                // made a child node.
                return false;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The answer comes straight from the receiver's hasMembers. Callers usually check
                // it before calling getMembers or readMember.
                return ((MemoryUsageInstrument.ReadOnlyProperties) receiver).hasMembers();
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Passes includeInternal through unchanged, so the receiver alone decides which
                // names to list. An UnsupportedMessageException from it reaches the caller as is.
                return ((MemoryUsageInstrument.ReadOnlyProperties) receiver).getMembers(includeInternal);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The member name is forwarded as given. An UnknownIdentifierException for a name
                // the receiver lacks propagates unchanged.
                return ((MemoryUsageInstrument.ReadOnlyProperties) receiver).readMember(member);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Lets callers check a name without catching exceptions before they call
                // readMember.
                return ((MemoryUsageInstrument.ReadOnlyProperties) receiver).isMemberReadable(member);
            }
        }

        /**
         * DenyReplace keeps this shared uncached instance from being replaced.
         */
        @GeneratedBy(MemoryUsageInstrument.ReadOnlyProperties.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryUsageInstrument.ReadOnlyProperties) || ReadOnlyPropertiesGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryUsageInstrument.ReadOnlyProperties;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Megamorphic, because this single instance handles every ReadOnlyProperties
                // receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same forwarding as the cached hasMembers, but run behind a Truffle boundary.
                return ((MemoryUsageInstrument.ReadOnlyProperties) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is forwarded unchanged, as in the cached path.
                return ((MemoryUsageInstrument.ReadOnlyProperties) receiver).getMembers(includeInternal);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Unknown or unsupported member reads throw the receiver's exception to the
                // caller.
                return ((MemoryUsageInstrument.ReadOnlyProperties) receiver).readMember(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Returns the receiver's answer directly. Nothing is cached between calls.
                return ((MemoryUsageInstrument.ReadOnlyProperties) receiver).isMemberReadable(member);
            }
        }
    }
}
