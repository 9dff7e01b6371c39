// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.library;

/** Lets a receiver name the class whose exports answer for it; no receiver here does. */
public abstract class DynamicDispatchLibrary extends Library {

    private static final LibraryFactory<DynamicDispatchLibrary> FACTORY = new LibraryFactory<>(DynamicDispatchLibrary.class) {
        @Override
        protected DynamicDispatchLibrary createDefault(Object receiver) {
            return new Default();
        }

        @Override
        protected DynamicDispatchLibrary createDispatched() {
            return new Dispatched();
        }
    };

    protected DynamicDispatchLibrary() {
    }

    public Class<?> dispatch(Object receiver) {
        return null;
    }

    private static final class Default extends DynamicDispatchLibrary {
        @Override
        public boolean accepts(Object receiver) {
            return true;
        }
    }

    private static final class Dispatched extends DynamicDispatchLibrary {
        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public Class<?> dispatch(Object receiver) {
            return FACTORY.getUncached(receiver).dispatch(receiver);
        }
    }
}
