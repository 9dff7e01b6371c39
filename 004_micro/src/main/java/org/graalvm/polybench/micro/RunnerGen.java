/*
 * Lets a Runner object be read as an interop object with members, by registering an InteropLibrary
 * export for Runner. The messages hasMembers, isMemberReadable, readMember and getMembers each
 * verify the receiver, cast it to Runner, and delegate to the Runner method of the same name. Name
 * and flag arguments pass through unchanged, and so do the exceptions. The static initializer
 * registers the export once. createUncached and createCached then return one shared, field-less
 * instance each. Uncached puts a Truffle boundary on every message and reports megamorphic cost,
 * whereas Cached leaves the calls inlinable for compiled code.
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
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(Runner.class)
@SuppressWarnings("javadoc")
final class RunnerGen {

    /**
     * Used only by the accepts assertions, to check that Runner receivers do not also resolve to a
     * dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private RunnerGen() {
        // no instances
    }

    static {
        // Registering here ties InteropLibrary lookups for Runner receivers to these exports as
        // soon as RunnerGen is initialized.
        LibraryExport.register(Runner.class,
                        new InteropLibraryExports());

    }

    @GeneratedBy(Runner.class)
    @SuppressWarnings("unused")
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Declares InteropLibrary as the exported library and Runner as the receiver class
            // this export handles.
            super(InteropLibrary.class, Runner.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            // Callers must only request this export for Runner receivers; with -ea this assertion
            // enforces that.
            assert receiverValue instanceof Runner;
            // The same UNCACHED instance is returned for every receiver. It has no fields, so
            // sharing it leaves no state that could leak between receivers.
            Uncached u = UNCACHED;
            return u;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof Runner;
            // CACHE is shared as well. It is stateless and non-adoptable, so no call site takes
            // ownership of it.
            return CACHE;
        }

        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        @GeneratedBy(Runner.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiverValue) {
                // Because of the short-circuit, the dispatch check only runs for Runner receivers.
                // The result is just whether the receiver is a Runner.
                assert !(receiverValue instanceof Runner) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof Runner;
            }

            @Override
            public boolean isAdoptable() {
                // False, so no AST adopts the shared instance as a child.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports the generic, non-specializing cost that fits a fallback serving any
                // Runner.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiverValue) {
                // With assertions disabled, a non-Runner receiver is rejected by the cast on the
                // next line, as a ClassCastException, instead of here.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner reducedReceiver = ((Runner) receiverValue);
                return reducedReceiver.hasMembers();
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiverValue, String arg0Value) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner reducedReceiver = ((Runner) receiverValue);
                String arg0Cast0 = (arg0Value);
                // The member name is forwarded unchanged, including null, so
                // Runner.isMemberReadable decides how names it does not know are treated.
                return reducedReceiver.isMemberReadable(arg0Cast0);
            }

            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiverValue, String arg0Value) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner reducedReceiver = ((Runner) receiverValue);
                String arg0Cast0 = (arg0Value);
                // UnknownIdentifierException and UnsupportedMessageException from
                // Runner.readMember reach the caller unchanged; nothing here maps or caches
                // members.
                return reducedReceiver.readMember(arg0Cast0);
            }

            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiverValue, boolean arg0Value) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner reducedReceiver = ((Runner) receiverValue);
                // The cast is a no-op. The includeInternal flag of getMembers reaches
                // Runner.getMembers as given.
                boolean arg0Cast0 = (boolean) (arg0Value);
                return reducedReceiver.getMembers(arg0Cast0);
            }
        }

        @GeneratedBy(Runner.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiverValue) {
                assert !(receiverValue instanceof Runner) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiverValue) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiverValue instanceof Runner;
            }

            @Override
            public boolean isAdoptable() {
                // Non-adoptable, because the single CACHE instance is used at every call site.
                return false;
            }

            public boolean hasMembers(Object receiverValue) {
                // This assertion only runs with -ea. Otherwise the cast below is the only receiver
                // check.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner reducedReceiver = ((Runner) receiverValue);
                return reducedReceiver.hasMembers();
            }

            public boolean isMemberReadable(Object receiverValue, String arg0Value) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner reducedReceiver = ((Runner) receiverValue);
                String arg0Cast0 = (arg0Value);
                return reducedReceiver.isMemberReadable(arg0Cast0);
            }

            public Object readMember(Object receiverValue, String arg0Value) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner reducedReceiver = ((Runner) receiverValue);
                String arg0Cast0 = (arg0Value);
                return reducedReceiver.readMember(arg0Cast0);
            }

            public Object getMembers(Object receiverValue, boolean arg0Value) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                Runner reducedReceiver = ((Runner) receiverValue);
                boolean arg0Cast0 = (boolean) (arg0Value);
                // The boolean flag is passed straight through, so internal members are included
                // exactly when Runner.getMembers includes them for that flag.
                return reducedReceiver.getMembers(arg0Cast0);
            }
        }
    }
}
