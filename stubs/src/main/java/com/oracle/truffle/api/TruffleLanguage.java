// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.List;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.source.Source;

/** A guest language; C is the state it keeps for each context. */
public abstract class TruffleLanguage<C> {

    protected TruffleLanguage() {
    }

    protected abstract C createContext(Env env);

    protected CallTarget parse(ParsingRequest request) throws Exception {
        throw new UnsupportedOperationException("This language parses nothing.");
    }

    /** Called before a second context uses this language instance; one instance serves one context here. */
    protected void initializeMultipleContexts() {
    }

    /** Read by the host off the provider class: the language's id and the MIME types it reads. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Registration {
        String id();

        String name();

        ContextPolicy contextPolicy();

        String[] characterMimeTypes() default {};

        boolean interactive() default true;
    }

    public enum ContextPolicy {
        SHARED
    }

    /** Listed in META-INF/services; the host creates the language through it. */
    public interface Provider {
        String getLanguageClassName();

        TruffleLanguage<?> create();

        List<TruffleFile.FileTypeDetector> createFileTypeDetectors();

        Collection<String> getServicesClassNames();
    }

    public static final class ParsingRequest {
        private final Source source;

        ParsingRequest(Source source) {
            this.source = source;
        }

        public Source getSource() {
            return source;
        }
    }

    /** What a language's context sees of its polyglot context. */
    public static final class Env {
        private final TruffleContext context;

        Env(TruffleContext context) {
            this.context = context;
        }

        public Object getPolyglotBindings() {
            return context.getPolyglotBindings();
        }

        /** Parses with the source's language; an equal source gives the same call target. */
        public CallTarget parsePublic(Source source, String... argumentNames) {
            return context.parse(source);
        }
    }

    /** The language's context in the context entered on this thread. */
    public static final class ContextReference<C> {
        private final Class<?> languageClass;

        private ContextReference(Class<?> languageClass) {
            this.languageClass = languageClass;
        }

        public static <T extends TruffleLanguage<C>, C> ContextReference<C> create(Class<T> languageClass) {
            return new ContextReference<>(languageClass);
        }

        @SuppressWarnings("unchecked")
        public C get(Node node) {
            return (C) TruffleContext.entered().languageContext(languageClass);
        }
    }

    /** The language instance of the context entered on this thread. */
    public static final class LanguageReference<L extends TruffleLanguage<?>> {
        private final Class<L> languageClass;

        private LanguageReference(Class<L> languageClass) {
            this.languageClass = languageClass;
        }

        public static <T extends TruffleLanguage<?>> LanguageReference<T> create(Class<T> languageClass) {
            return new LanguageReference<>(languageClass);
        }

        public L get(Node node) {
            return languageClass.cast(TruffleContext.entered().language(languageClass));
        }
    }
}
