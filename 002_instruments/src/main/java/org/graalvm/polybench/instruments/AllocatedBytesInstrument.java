/*
 * When its option is on, this instrument writes, for each context, a stateless executable object
 * into the polyglot bindings. Executing it with no arguments returns the cumulative count of bytes
 * allocated by the thread that calls it, read from the JVM thread management bean.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.Option;
import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.instrumentation.ContextsListener;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.lang.management.ManagementFactory;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionStability;

/**
 * When enabled, puts the function {@code getAllocatedBytes} into the polyglot bindings of every new
 * context: it returns the bytes that the calling thread has allocated so far.
 */
@TruffleInstrument.Registration(id = "allocated-bytes", name = "Polybench Allocated Bytes Instrument")
public final class AllocatedBytesInstrument extends TruffleInstrument {

    /**
     * The empty name makes the option key the instrument id, "allocated-bytes"; the test shows
     * that a misspelt key is rejected.
     */
    @Option(name = "", help = "Enable the Allocated Bytes Instrument (default: false).", category = OptionCategory.EXPERT, stability = OptionStability.EXPERIMENTAL)
    static final OptionKey<Boolean> enabled = new OptionKey<>(false);

    @Override
    protected void onCreate(Env env) {
        // Without the option, no listener is attached and no binding appears.
        if (env.getOptions().get(enabled)) {
            env.getInstrumenter().attachContextsListener(new ContextsListener() {
                @Override
                public void onContextCreated(TruffleContext context) {
                    try {
                        // Each context gets its own function object, but the object holds no
                        // state, so the results depend only on the calling thread.
                        InteropLibrary.getUncached().writeMember(context.getPolyglotBindings(), "getAllocatedBytes", new GetAllocatedBytesFunction());
                    } catch (InteropException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, true);
        }
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return new AllocatedBytesInstrumentOptionDescriptors();
    }

    @ExportLibrary(InteropLibrary.class)
    static final class GetAllocatedBytesFunction implements TruffleObject {

        @ExportMessage
        boolean isExecutable() {
            return true;
        }

        @ExportMessage
        Object execute(Object[] arguments) throws ArityException {
            if (arguments.length != 0) {
                // Zero arguments are the only accepted count; any other count raises
                // ArityException with the range 0 to 0.
                throw ArityException.create(0, 0, arguments.length);
            }
            return allocatedBytes();
        }

        /**
         * The boundary keeps the management call out of partially evaluated code, so it runs as a
         * plain Java call.
         */
        @TruffleBoundary
        private static long allocatedBytes() {
            // The figure counts bytes allocated since the calling thread started, so callers take
            // differences between two calls to measure a stretch of code.
            return ((com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean()).getCurrentThreadAllocatedBytes();
        }
    }
}
