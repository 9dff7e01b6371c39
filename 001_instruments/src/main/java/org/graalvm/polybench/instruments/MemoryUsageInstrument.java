/*
 * When its option is on, this instrument attaches a listener that writes a start and a stop
 * function into the polyglot bindings of each context. The two functions of one context share an
 * AtomicReference that holds the current Tracking. Start swaps in a new Tracking, stops any
 * Tracking it replaced, and launches a system thread that measures the context's heap size in a
 * loop until cancelled. Stop takes the Tracking out, cancels and joins its thread, and measures
 * once more. It returns the peak and the integer average as a ReadOnlyProperties object, whose
 * member names are listed through a ReadonlyStringArray.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.Option;
import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.instrumentation.ContextsListener;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionStability;

/**
 * When enabled, puts two functions into the polyglot bindings of every new context:
 * {@code startContextMemoryTracking()} starts measuring the context's heap size again and again on
 * a system thread, and {@code stopContextMemoryTracking()} stops it, measures once more and returns
 * the {@code peak} and {@code average} heap size in bytes.
 */
@TruffleInstrument.Registration(id = "memory-usage", name = "Polybench Memory Usage Instrument")
public final class MemoryUsageInstrument extends TruffleInstrument {

    /**
     * The empty option name makes the option key the instrument id itself, so a context enables
     * the instrument with option("memory-usage", "true"), as the tests do.
     */
    @Option(name = "", help = "Enable the Memory Usage Instrument (default: false).", category = OptionCategory.EXPERT, stability = OptionStability.EXPERIMENTAL)
    static final OptionKey<Boolean> ENABLED = new OptionKey<>(false);

    /**
     * Kept from onCreate because each Tracking needs it later to create its thread and to compute
     * heap sizes.
     */
    private Env env;

    @Override
    protected void onCreate(Env instrumentEnv) {
        this.env = instrumentEnv;
        if (env.getOptions().get(ENABLED)) {
            // Passing true also reports contexts that already exist when the listener is attached,
            // so those contexts get the two functions too.
            env.getInstrumenter().attachContextsListener(new ContextsListener() {
                @Override
                public void onContextCreated(TruffleContext context) {
                    // There is one reference per context, shared only by that context's start and
                    // stop functions, so trackings of different contexts never interfere.
                    AtomicReference<Tracking> current = new AtomicReference<>();
                    try {
                        Object bindings = context.getPolyglotBindings();
                        InteropLibrary interop = InteropLibrary.getUncached(bindings);
                        interop.writeMember(bindings, "startContextMemoryTracking", new StartFunction(context, current));
                        interop.writeMember(bindings, "stopContextMemoryTracking", new StopFunction(context, current));
                    } catch (InteropException e) {
                        // A failed write to the bindings surfaces as an unchecked exception from
                        // the listener instead of leaving a context without the functions.
                        throw new IllegalStateException(e);
                    }
                }
            }, true);
        }
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        // Exposes the ENABLED option so that the engine accepts the memory-usage option key.
        return new MemoryUsageInstrumentOptionDescriptors();
    }

    /** The heap sizes of one context measured between a start and a stop. */
    private final class Tracking implements Runnable {
        private final TruffleContext context;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Stays null for a Tracking that is never started, which is the case stop() checks before
         * joining.
         */
        private Thread thread;
        /**
         * The measuring thread writes the three figures while it runs; stop() reads them only
         * after join(), which makes those writes visible to the stopping thread.
         */
        private long peak;
        private long total;
        private long count;

        Tracking(TruffleContext context) {
            this.context = context;
        }

        void start() {
            thread = env.createSystemThread(this);
            thread.start();
        }

        @Override
        public void run() {
            while (!cancelled.get()) {
                measure();
            }
        }

        private void measure() {
            // Long.MAX_VALUE puts no size bound on the calculation, and passing the cancelled flag
            // lets stop() cut short a calculation that is in progress.
            long size = env.calculateContextHeapSize(context, Long.MAX_VALUE, cancelled);
            peak = Math.max(peak, size);
            total += size;
            count++;
        }

        /** Ends the measuring thread, if any, measures once more and gives the figures. */
        ReadOnlyProperties stop() {
            // The flag is set before join so that the loop in run() ends; otherwise join would
            // wait forever.
            cancelled.set(true);
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // The interrupt status is restored before the failure is wrapped, so callers
                    // further up can still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            // This measurement makes count at least 1, so the division below never divides by
            // zero. For example, a stop without a start that measures 5,000,000 bytes gives peak =
            // average = 5,000,000.
            measure();
            // Insertion order fixes the member order as peak, then average, which the test checks.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("peak", peak);
            // Long division truncates: samples of 10, 11 and 12 bytes give a total of 33 over 3
            // samples, so the average is 11, and 10, 11 give 21 / 2 = 10.
            result.put("average", total / count);
            return new ReadOnlyProperties(result);
        }
    }

    /**
     * This base class holds the interop plumbing shared by both functions: each is executable,
     * takes no arguments, and delegates to call().
     */
    @ExportLibrary(InteropLibrary.class)
    abstract static class BaseFunction implements TruffleObject {
        final TruffleContext context;
        final AtomicReference<Tracking> current;

        BaseFunction(TruffleContext context, AtomicReference<Tracking> current) {
            this.context = context;
            this.current = current;
        }

        @ExportMessage
        final boolean isExecutable() {
            return true;
        }

        @ExportMessage
        final Object execute(Object[] arguments, @CachedLibrary("this") InteropLibrary library) throws ArityException {
            if (arguments.length != 0) {
                // The arity range is 0 to 0, so any argument count other than zero is reported as
                // an arity error.
                throw ArityException.create(0, 0, arguments.length);
            }
            return call();
        }

        abstract Object call();
    }

    final class StartFunction extends BaseFunction {
        StartFunction(TruffleContext context, AtomicReference<Tracking> current) {
            super(context, current);
        }

        /** Starts measuring anew; a tracking still running is stopped first. */
        @Override
        Object call() {
            Tracking tracking = new Tracking(context);
            // getAndSet hands each replaced Tracking to exactly one caller, so even concurrent
            // starts stop every older Tracking once.
            Tracking previous = current.getAndSet(tracking);
            if (previous != null) {
                previous.stop();
            }
            // The new thread starts only after the old one has been joined, so two threads never
            // measure the same context at once.
            tracking.start();
            // Returns interop null; the test checks this with isNull().
            return NullValue.INSTANCE;
        }
    }

    final class StopFunction extends BaseFunction {
        StopFunction(TruffleContext context, AtomicReference<Tracking> current) {
            super(context, current);
        }

        /** Without a start, the figures hold the one measurement taken here. */
        @Override
        Object call() {
            // The reference is cleared so that a second stop without a new start takes a single
            // fresh measurement instead of reusing this Tracking.
            Tracking tracking = current.getAndSet(null);
            return (tracking != null ? tracking : new Tracking(context)).stop();
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class NullValue implements TruffleObject {
        /**
         * A single shared instance is enough because the object carries no state.
         */
        static final NullValue INSTANCE = new NullValue();

        @ExportMessage
        boolean isNull() {
            return true;
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class ReadOnlyProperties implements TruffleObject {
        private final Map<String, Object> properties;

        ReadOnlyProperties(Map<String, Object> properties) {
            this.properties = properties;
        }

        @ExportMessage
        boolean hasMembers() {
            return true;
        }

        @ExportMessage
        ReadonlyStringArray getMembers(boolean includeInternal) {
            // The keys are copied into the array in map order, so listed members follow insertion
            // order.
            return new ReadonlyStringArray(properties.keySet().toArray(new String[0]));
        }

        @ExportMessage
        boolean isMemberReadable(String member) {
            return properties.containsKey(member);
        }

        @ExportMessage
        Object readMember(String member) throws UnknownIdentifierException {
            // The same membership check is reused, so a name that is not readable gets
            // UnknownIdentifierException instead of a null value.
            if (!isMemberReadable(member)) {
                throw UnknownIdentifierException.create(member);
            }
            return properties.get(member);
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class ReadonlyStringArray implements TruffleObject {
        private final String[] values;

        ReadonlyStringArray(String[] values) {
            this.values = values;
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return values.length;
        }

        @ExportMessage
        boolean isArrayElementReadable(long index) {
            // An index is valid only from 0 up to length - 1; for one element, both -1 and 1 are
            // rejected.
            return index >= 0 && index < values.length;
        }

        @ExportMessage
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                throw InvalidArrayIndexException.create(index);
            }
            // The cast cannot lose bits because the bounds check keeps the index below an int
            // array length.
            return values[(int) index];
        }
    }
}
