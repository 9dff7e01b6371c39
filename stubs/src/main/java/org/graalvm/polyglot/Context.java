// Stand-in (stubs/): written from this project's callers; the real host is not used.
package org.graalvm.polyglot;

import java.util.HashMap;
import java.util.Map;

import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.instrumentation.Instrumenter;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;

/** A polyglot context with the languages and instruments that META-INF/services lists. */
public final class Context {

    private final TruffleContext context;

    private Context(TruffleContext context) {
        this.context = context;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Value eval(String languageId, CharSequence source) {
        return eval(new Source(com.oracle.truffle.api.source.Source.newBuilder(languageId, source, "Unnamed").build()));
    }

    public Value eval(Source source) {
        return Value.enter(context, () -> new Value(context, context.parse(source.source).call()));
    }

    public Value getPolyglotBindings() {
        return new Value(context, context.getPolyglotBindings());
    }

    public static final class Builder {
        private final Map<String, String> options = new HashMap<>();

        private Builder() {
        }

        public Builder option(String key, String value) {
            options.put(key, value);
            return this;
        }

        /** Throws IllegalArgumentException for an option that no instrument describes. */
        public Context build() {
            Instrumenter instrumenter = TruffleInstrument.createInstruments(options);
            TruffleContext context = new TruffleContext();
            instrumenter.notifyContextCreated(context);
            return new Context(context);
        }
    }
}
