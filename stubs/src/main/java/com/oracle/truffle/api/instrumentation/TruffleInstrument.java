// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionValues;

import com.oracle.truffle.api.TruffleContext;

/** A tool that the host creates with each polyglot context and that watches its contexts. */
public abstract class TruffleInstrument {

    protected TruffleInstrument() {
    }

    protected abstract void onCreate(Env env);

    protected abstract OptionDescriptors getOptionDescriptors();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Registration {
        String id();

        String name();
    }

    /** Listed in META-INF/services; the host creates the instrument through it. */
    public interface Provider {
        String getInstrumentClassName();

        TruffleInstrument create();

        Collection<String> getServicesClassNames();
    }

    /**
     * Host side: creates every listed instrument with the options given, each option value parsed
     * to its key's type. An option that no instrument describes is refused.
     */
    public static Instrumenter createInstruments(Map<String, String> options) {
        Map<OptionKey<?>, Object> values = new HashMap<>();
        Set<String> unknown = new HashSet<>(options.keySet());
        List<TruffleInstrument> instruments = new ArrayList<>();
        for (Provider provider : ServiceLoader.load(Provider.class)) {
            TruffleInstrument instrument = provider.create();
            for (OptionDescriptor descriptor : instrument.getOptionDescriptors()) {
                String value = options.get(descriptor.getName());
                if (value != null) {
                    values.put(descriptor.getKey(), parse(descriptor, value));
                    unknown.remove(descriptor.getName());
                }
            }
            instruments.add(instrument);
        }
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Could not find option with name " + unknown.iterator().next() + ".");
        }
        Env env = new Env(values, new Instrumenter());
        for (TruffleInstrument instrument : instruments) {
            instrument.onCreate(env);
        }
        return env.instrumenter;
    }

    private static Object parse(OptionDescriptor descriptor, String value) {
        if (descriptor.getKey().getDefaultValue() instanceof Boolean) {
            if (!value.equals("true") && !value.equals("false")) {
                throw new IllegalArgumentException("Option " + descriptor.getName() + " takes true or false, not '" + value + "'.");
            }
            return Boolean.valueOf(value);
        }
        return value;
    }

    /** What an instrument sees of the host. */
    public static final class Env {
        private final Map<OptionKey<?>, Object> values;
        private final Instrumenter instrumenter;

        Env(Map<OptionKey<?>, Object> values, Instrumenter instrumenter) {
            this.values = values;
            this.instrumenter = instrumenter;
        }

        public OptionValues getOptions() {
            return new OptionValues() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T get(OptionKey<T> optionKey) {
                    return values.containsKey(optionKey) ? (T) values.get(optionKey) : optionKey.getDefaultValue();
                }
            };
        }

        public Instrumenter getInstrumenter() {
            return instrumenter;
        }

        /** A daemon thread, not started. */
        public Thread createSystemThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }

        /** The heap in use, measured when called: the stand-in does not tell one context's heap from another's. */
        public long calculateContextHeapSize(TruffleContext context, long stopAtBytes, AtomicBoolean cancelled) {
            Runtime runtime = Runtime.getRuntime();
            return runtime.totalMemory() - runtime.freeMemory();
        }
    }
}
