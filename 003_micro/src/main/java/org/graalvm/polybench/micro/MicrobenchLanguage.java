/*
 * Registers the pmh language. Parsing a source builds a Microbench spec and the list of prepare
 * expressions, and wraps them in a setup root node whose call target is returned. The language
 * context is simply the Env. One Assumption tracks whether this instance serves a single context,
 * and the nested Detector maps files named with a .pmh suffix to the language's MIME type.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleFile;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.nodes.Node;

import org.graalvm.polybench.micro.nodes.SetupRootNodeGen;

/**
 * The language {@code pmh}: a source describes one microbenchmark. Its context is the language's
 * Env.
 */
@TruffleLanguage.Registration(id = MicrobenchLanguage.ID, name = "PolyglotMicrobenchmarkHarness", contextPolicy = TruffleLanguage.ContextPolicy.SHARED, characterMimeTypes = MicrobenchLanguage.MIME_TYPE, interactive = false)
public final class MicrobenchLanguage extends TruffleLanguage<TruffleLanguage.Env> {

    public static final String ID = "pmh";
    public static final String MIME_TYPE = "application/pmh";

    private static final LanguageReference<MicrobenchLanguage> LANGUAGE = LanguageReference.create(MicrobenchLanguage.class);
    private static final ContextReference<Env> CONTEXT = ContextReference.create(MicrobenchLanguage.class);

    /**
     * Starts valid and is invalidated once the engine prepares this instance for multiple
     * contexts; after that it never becomes valid again.
     */
    private final Assumption singleContext = Assumption.create();

    @Override
    protected Env createContext(Env env) {
        return env;
    }

    @Override
    protected void initializeMultipleContexts() {
        singleContext.invalidate();
    }

    @Override
    protected CallTarget parse(ParsingRequest request) {
        // getPrepare must be called after parse, because parse is what fills the prepare list; the
        // call order on the line below keeps that.
        Parser parser = new Parser(request.getSource());
        Microbench spec = parser.parse();
        return SetupRootNodeGen.create(this, spec, parser.getPrepare()).getCallTarget();
    }

    /** Valid while this language instance serves a single context. */
    public Assumption getSingleContextAssumption() {
        return singleContext;
    }

    public static MicrobenchLanguage get(Node node) {
        return LANGUAGE.get(node);
    }

    public static Env getContext(Node node) {
        return CONTEXT.get(node);
    }

    /** A {@code .pmh} file is a {@code pmh} source. */
    public static final class Detector implements TruffleFile.FileTypeDetector {
        @Override
        public String findMimeType(TruffleFile file) {
            String name = file.getName();
            // A file without a name, or one whose name ends otherwise, yields null, so this
            // detector claims no MIME type for it.
            return name != null && name.endsWith(".pmh") ? MIME_TYPE : null;
        }
    }
}
