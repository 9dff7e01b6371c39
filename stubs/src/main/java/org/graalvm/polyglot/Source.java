// Stand-in (stubs/): written from this project's callers; the real host is not used.
package org.graalvm.polyglot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.TruffleFile;

/** Guest code for Context.eval, read from a file. */
public final class Source {

    final com.oracle.truffle.api.source.Source source;

    Source(com.oracle.truffle.api.source.Source source) {
        this.source = source;
    }

    /** The id of the language whose file type detectors know the file, or null. */
    public static String findLanguage(File file) throws IOException {
        return TruffleContext.findLanguage(new TruffleFile(file.toPath()));
    }

    public static Builder newBuilder(String language, File file) {
        return new Builder(language, file);
    }

    public static final class Builder {
        private final String language;
        private final File file;

        private Builder(String language, File file) {
            this.language = language;
            this.file = file;
        }

        public Source build() throws IOException {
            return new Source(com.oracle.truffle.api.source.Source.newBuilder(language, Files.readString(file.toPath()), file.getName()).build());
        }
    }
}
