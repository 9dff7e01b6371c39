// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.source.Source;

/**
 * One polyglot context, as the stand-in host keeps it: the installed languages, each created with
 * its context on first use, the call targets parsed in it and its polyglot bindings.
 */
public final class TruffleContext {

    private static final ThreadLocal<TruffleContext> ENTERED = new ThreadLocal<>();

    private final Map<String, TruffleLanguage.Provider> providers = new HashMap<>();
    private final Map<Class<?>, TruffleLanguage<?>> languages = new HashMap<>();
    private final Map<Class<?>, Object> languageContexts = new HashMap<>();
    private final Map<Source, CallTarget> parsed = new HashMap<>();
    private final PolyglotBindings polyglotBindings = new PolyglotBindings();

    /** Host side: a context with every language that META-INF/services lists. */
    public TruffleContext() {
        for (TruffleLanguage.Provider provider : ServiceLoader.load(TruffleLanguage.Provider.class)) {
            providers.put(registration(provider).id(), provider);
        }
    }

    /** The id of the language whose file type detectors know the file, or null. */
    public static String findLanguage(TruffleFile file) throws IOException {
        for (TruffleLanguage.Provider provider : ServiceLoader.load(TruffleLanguage.Provider.class)) {
            TruffleLanguage.Registration registration = registration(provider);
            for (TruffleFile.FileTypeDetector detector : provider.createFileTypeDetectors()) {
                String mimeType = detector.findMimeType(file);
                if (mimeType != null && Arrays.asList(registration.characterMimeTypes()).contains(mimeType)) {
                    return registration.id();
                }
            }
        }
        return null;
    }

    private static TruffleLanguage.Registration registration(TruffleLanguage.Provider provider) {
        return provider.getClass().getAnnotation(TruffleLanguage.Registration.class);
    }

    static TruffleContext entered() {
        TruffleContext context = ENTERED.get();
        if (context == null) {
            throw new IllegalStateException("No context is entered on this thread.");
        }
        return context;
    }

    public Object enter(Node node) {
        TruffleContext previous = ENTERED.get();
        ENTERED.set(this);
        return previous;
    }

    public void leave(Node node, Object previous) {
        ENTERED.set((TruffleContext) previous);
    }

    /** Host side: one bindings object a context, its members readable, writable and listed. */
    public Object getPolyglotBindings() {
        return polyglotBindings;
    }

    /** Host side: parses with the source's language, once for equal sources. */
    public synchronized CallTarget parse(Source source) {
        CallTarget target = parsed.get(source);
        if (target == null) {
            TruffleLanguage<?> language = language(source.getLanguage());
            try {
                target = language.parse(new TruffleLanguage.ParsingRequest(source));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            parsed.put(source, target);
        }
        return target;
    }

    private synchronized TruffleLanguage<?> language(String id) {
        TruffleLanguage.Provider provider = providers.get(id);
        if (provider == null) {
            throw new IllegalArgumentException("No language with id '" + id + "' is installed.");
        }
        for (TruffleLanguage<?> language : languages.values()) {
            if (language.getClass().getName().equals(provider.getLanguageClassName())) {
                return language;
            }
        }
        TruffleLanguage<?> language = provider.create();
        languages.put(language.getClass(), language);
        languageContexts.put(language.getClass(), language.createContext(new TruffleLanguage.Env(this)));
        return language;
    }

    synchronized TruffleLanguage<?> language(Class<?> languageClass) {
        return languages.get(languageClass);
    }

    synchronized Object languageContext(Class<?> languageClass) {
        return languageContexts.get(languageClass);
    }
}
