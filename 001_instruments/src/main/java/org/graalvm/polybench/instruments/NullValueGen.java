/*
 * Gives MemoryUsageInstrument.NullValue objects interop behaviour, so interop callers can ask
 * whether such a value is null. When this class is loaded, its static block registers an
 * InteropLibraryExports object. That export hands out one shared Cached library and one shared
 * Uncached library, whatever the receiver. Both accept any NullValue, including subclass
 * instances, and forward isNull to the receiver. Neither can be adopted into a node tree. The
 * Uncached library also runs behind Truffle boundaries and reports megamorphic cost.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(MemoryUsageInstrument.NullValue.class)
final class NullValueGen {

    /**
     * Used only in the accepts assertions, to check that accepted receivers declare no dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once, when the class is initialized. It makes these exports visible to
        // InteropLibrary lookups for NullValue receivers.
        LibraryExport.register(MemoryUsageInstrument.NullValue.class, new InteropLibraryExports());
    }

    private NullValueGen() {
    }

    @GeneratedBy(MemoryUsageInstrument.NullValue.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Singletons work here because neither library keeps any per-receiver state.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();
        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, MemoryUsageInstrument.NullValue.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemoryUsageInstrument.NullValue;
            // Every NullValue receiver gets this same UNCACHED instance.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemoryUsageInstrument.NullValue;
            // Every NullValue receiver also shares this single CACHE instance.
            return CACHE;
        }

        @GeneratedBy(MemoryUsageInstrument.NullValue.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryUsageInstrument.NullValue) || NullValueGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // This is an instanceof test, so subclass instances are accepted. A null receiver
                // gives false and skips the dispatch check.
                return receiver instanceof MemoryUsageInstrument.NullValue;
            }

            @Override
            public boolean isAdoptable() {
                // It is one instance shared by all callers, so even the cached variant reports
                // that it cannot be adopted as a child node.
                return false;
            }

            @Override
            public boolean isNull(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The interop answer is exactly whatever the receiver's own isNull returns.
                return ((MemoryUsageInstrument.NullValue) receiver).isNull();
            }
        }

        /**
         * DenyReplace stops this shared instance from being replaced in place.
         */
        @GeneratedBy(MemoryUsageInstrument.NullValue.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemoryUsageInstrument.NullValue) || NullValueGen.DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemoryUsageInstrument.NullValue;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Megamorphic cost, since this one instance serves every NullValue receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isNull(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Behaves like the cached isNull, but runs behind a Truffle boundary.
                return ((MemoryUsageInstrument.NullValue) receiver).isNull();
            }
        }
    }
}
