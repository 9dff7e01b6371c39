// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.library;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The libraries that one receiver class exports, registered by its generated class. */
public abstract class LibraryExport<T extends Library> {

    private static final Map<Class<?>, List<LibraryExport<?>>> EXPORTS = new ConcurrentHashMap<>();

    private final Class<T> library;

    protected LibraryExport(Class<T> library, Class<?> receiverClass, boolean isDefaultExport, boolean isAOT, int priority) {
        this.library = library;
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    public static void register(Class<?> receiverClass, LibraryExport<?>... exports) {
        EXPORTS.put(receiverClass, List.of(exports));
    }

    /**
     * The export of the receiver class or its nearest superclass; a class annotated
     * {@link ExportLibrary} has its generated class loaded first, whose initializer registers.
     */
    @SuppressWarnings("unchecked")
    static <T extends Library> LibraryExport<T> find(Class<T> library, Class<?> receiverClass) {
        for (Class<?> type = receiverClass; type != null; type = type.getSuperclass()) {
            if (!EXPORTS.containsKey(type) && type.isAnnotationPresent(ExportLibrary.class)) {
                try {
                    Class.forName(type.getPackageName() + "." + type.getSimpleName() + "Gen", true, type.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("No generated export for " + type.getName() + ".", e);
                }
            }
            for (LibraryExport<?> export : EXPORTS.getOrDefault(type, List.of())) {
                if (export.library == library) {
                    return (LibraryExport<T>) export;
                }
            }
        }
        return null;
    }
}
