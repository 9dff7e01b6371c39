/*
 * Exposes a Runner to interop clients as an object whose members can be listed and read. The
 * static block registers a single export at class initialisation. createCached and createUncached
 * return the same two stateless shared objects for every Runner, and both accept receivers by an
 * instanceof test. Each of the four member messages asserts acceptance, casts the receiver and
 * delegates to the Runner method of the same name, so Runner alone decides which members exist,
 * whether they are readable and what readMember returns or throws.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(Runner.class)
@SuppressWarnings("unused")
final class RunnerGen {

    /**
     * Used only by the accepts assertions, which fail if a Runner also declares dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private RunnerGen() {
    }

    static {
        LibraryExport.register(Runner.class, new InteropLibraryExports());
    }

    @GeneratedBy(Runner.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Shared by every Runner receiver; they hold no fields, which is what makes sharing
         * possible.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, Runner.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof Runner;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof Runner;
            // Always the shared instance; no allocation happens per receiver.
            return CACHE;
        }

        @GeneratedBy(Runner.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof Runner) || RunnerGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Subclasses of Runner pass this instanceof test and share the same library
                // object.
                return receiverValue instanceof Runner;
            }

            @Override
            public boolean isAdoptable() {
                // Opts out of adoption because the single shared instance cannot be a child in
                // more than one node tree.
                return false;
            }

            @Override
            public boolean hasMembers(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner) receiverValue).hasMembers();
            }

            @Override
            public boolean isMemberReadable(Object receiverValue, String member) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // Returns a plain boolean and declares no exception, so it is the check to make
                // before readMember.
                return ((Runner) receiverValue).isMemberReadable(member);
            }

            @Override
            public Object readMember(Object receiverValue, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // Any UnknownIdentifierException or UnsupportedMessageException thrown by
                // Runner.readMember propagates unchanged to the caller.
                return ((Runner) receiverValue).readMember(member);
            }

            @Override
            public Object getMembers(Object receiverValue, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is forwarded as given, so Runner alone decides whether internal
                // members appear in the result.
                return ((Runner) receiverValue).getMembers(includeInternal);
            }

        }

        @GeneratedBy(Runner.class)
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof Runner) || RunnerGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof Runner;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC cost marks the generic uncached path, used without specialising on
                // the receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner) receiverValue).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiverValue, String member) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner) receiverValue).isMemberReadable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiverValue, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner) receiverValue).readMember(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiverValue, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ((Runner) receiverValue).getMembers(includeInternal);
            }

        }

    }

}
