/*
 * Test guest language with the id "probe". It ignores the source text: every parse yields a call
 * target that increments a static counter and returns a new Probe. Probe supports interop through
 * one hand-written InteropLibrary, registered in a static initializer. That library treats a Probe
 * as executable and as having a single invocable member, count, and both return the number of
 * arguments.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleFile;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.nodes.RootNode;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A guest language for the tests: every source evaluates to a new Probe and counts the evaluation.
 * A Probe, executed or sent {@code count(...)}, returns the number of arguments it was given.
 */
final class ProbeLanguage extends TruffleLanguage<Object> {

    /**
     * Counts executions of parsed call targets, not parses, across every context.
     */
    static final AtomicInteger EVALUATIONS = new AtomicInteger();

    @Override
    protected Object createContext(Env env) {
        // The language context is simply the Env; the language keeps no other per-context state.
        return env;
    }

    @Override
    protected CallTarget parse(ParsingRequest request) {
        // Any source, even an empty one, parses to this root node.
        return new RootNode(this) {
            @Override
            public Object execute(VirtualFrame frame) {
                EVALUATIONS.incrementAndGet();
                return new Probe();
            }
        }.getCallTarget();
    }

    /**
     * SHARED lets one language instance serve several contexts, as the test that shares one eval
     * across two contexts does.
     */
    @TruffleLanguage.Registration(id = "probe", name = "Probe", contextPolicy = TruffleLanguage.ContextPolicy.SHARED)
    public static final class Provider implements TruffleLanguage.Provider {
        @Override
        public String getLanguageClassName() {
            return ProbeLanguage.class.getName();
        }

        @Override
        public TruffleLanguage<?> create() {
            return new ProbeLanguage();
        }

        @Override
        public List<TruffleFile.FileTypeDetector> createFileTypeDetectors() {
            // With no detectors, findLanguage never picks probe for a file.
            return List.of();
        }

        @Override
        public Collection<String> getServicesClassNames() {
            return List.of();
        }
    }

    static final class Probe implements TruffleObject {
        static {
            // A single instance is used for every Probe. Because it is not adoptable, it serves as
            // both the cached and the uncached library.
            InteropLibrary library = new InteropLibrary() {
                @Override
                public boolean accepts(Object receiver) {
                    return receiver instanceof Probe;
                }

                @Override
                public boolean isAdoptable() {
                    return false;
                }

                @Override
                public boolean isExecutable(Object receiver) {
                    return true;
                }

                @Override
                public Object execute(Object receiver, Object... arguments) {
                    // The count is returned as an int. So p.count()() executes an int, which is
                    // not executable and fails.
                    return arguments.length;
                }

                @Override
                public Object invokeMember(Object receiver, String member, Object... arguments) throws UnknownIdentifierException {
                    // Only "count" is accepted; for example, "missing" fails with
                    // UnknownIdentifierException.
                    if (!member.equals("count")) {
                        throw UnknownIdentifierException.create(member);
                    }
                    return arguments.length;
                }
            };
            // Runs when the Probe class is initialized, which the first new Probe() triggers, so
            // the export exists before any Probe reaches interop.
            LibraryExport.register(Probe.class, new LibraryExport<>(InteropLibrary.class, Probe.class, false, false, 0) {
                @Override
                protected InteropLibrary createUncached(Object receiver) {
                    return library;
                }

                @Override
                protected InteropLibrary createCached(Object receiver) {
                    return library;
                }
            });
        }
    }
}
