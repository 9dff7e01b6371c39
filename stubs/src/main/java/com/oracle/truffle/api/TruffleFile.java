// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api;

import java.io.IOException;
import java.nio.file.Path;

/** A file, as languages see it. */
public final class TruffleFile {

    private final Path path;

    public TruffleFile(Path path) {
        this.path = path;
    }

    public String getName() {
        Path name = path.getFileName();
        return name == null ? null : name.toString();
    }

    /** Tells a file's MIME type, or null where the language does not know it. */
    public interface FileTypeDetector {
        String findMimeType(TruffleFile file) throws IOException;
    }
}
