// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Finds the library of a receiver: its class's export, else the library's default. */
public abstract class LibraryFactory<T extends Library> {

    private static final Map<Class<?>, LibraryFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> library;
    private volatile T dispatched;

    protected LibraryFactory(Class<T> library) {
        this.library = library;
        FACTORIES.put(library, this);
    }

    /** The library of a receiver whose class exports none. */
    protected abstract T createDefault(Object receiver);

    /** The uncached library that finds the library of each call's receiver. */
    protected abstract T createDispatched();

    @SuppressWarnings("unchecked")
    public static <T extends Library> LibraryFactory<T> resolve(Class<T> library) {
        try {
            Class.forName(library.getName(), true, library.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return (LibraryFactory<T>) FACTORIES.get(library);
    }

    public final T create(Object receiver) {
        LibraryExport<T> export = LibraryExport.find(library, receiver.getClass());
        return export == null ? createDefault(receiver) : export.createCached(receiver);
    }

    public final T getUncached(Object receiver) {
        LibraryExport<T> export = LibraryExport.find(library, receiver.getClass());
        return export == null ? createDefault(receiver) : export.createUncached(receiver);
    }

    public final T getUncached() {
        T result = dispatched;
        if (result == null) {
            dispatched = result = createDispatched();
        }
        return result;
    }
}
