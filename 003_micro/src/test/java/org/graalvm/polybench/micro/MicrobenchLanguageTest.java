/*
 * Drives the pmh language through the polyglot API, using the probe language's evaluation counter
 * to see how often each eval runs. The tests cover evaluating a file and running its benchmark,
 * the member list when settings are omitted, one Runner's workload used inside another, a single
 * eval node shared by two contexts, parse errors that carry a line number and runtime failures
 * reported as EvalError.
 */
package org.graalvm.polybench.micro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.interop.UnknownIdentifierException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.graalvm.polybench.micro.expr.EvalExpressionNodeGen;
import org.graalvm.polybench.micro.expr.Expression;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicrobenchLanguageTest {

    /**
     * Binds p to an eval of an empty probe source. The counts below show that each use of p
     * evaluates it again; p is not evaluated once and stored.
     */
    private static final String PROBE = "p = eval(\"probe\", \"\")\n";

    @Test
    void evaluatesAFileAndRunsItsBenchmark(@TempDir Path directory) throws Exception {
        // Written as a .pmh file, because the language is looked up from the file by
        // Source.findLanguage below.
        File file = Files.writeString(directory.resolve("bench.pmh"), String.join("\n",
                        "# each evaluation of p counts",
                        PROBE,
                        "prepare p",
                        "benchmark p.count(p, p)",
                        "repeat 3",
                        "batchSize 2",
                        "unit \"ns\"",
                        "warmupIterations 4",
                        "iterations 5")).toFile();
        Context context = Context.newBuilder().build();
        // The counter is static and shared with the other tests, so only differences from this
        // value are checked.
        int before = ProbeLanguage.EVALUATIONS.get();
        Value runner = context.eval(Source.newBuilder(Source.findLanguage(file), file).build());
        // Only the prepare statement has evaluated p so far.
        assertEquals(1, ProbeLanguage.EVALUATIONS.get() - before);
        assertEquals(List.of("run", "repeat", "batchSize", "unit", "warmupIterations", "iterations"), List.copyOf(runner.getMemberKeys()));
        assertEquals("ns", runner.getMember("unit").toString());
        assertEquals(5, runner.getMember("iterations").asLong());
        assertEquals(3, context.getPolyglotBindings().getMember("repeat").asLong());

        // Each run evaluates the benchmark repeat = 3 times and returns the last value. count(p,
        // p) has two arguments, so it returns 2, and each repetition uses p three times. That
        // gives 3 * 3 = 9 evaluations, plus 1 from prepare, for 10 in total.
        assertEquals(2, runner.getMember("run").execute().asLong());
        assertEquals(1 + 3 * 3, ProbeLanguage.EVALUATIONS.get() - before);
    }

    @Test
    void listsOnlyTheSettingsGiven() {
        // Only a benchmark is given, so run, repeat and batchSize are still listed, and repeat is
        // 1.
        Value runner = Context.newBuilder().build().eval("pmh", PROBE + "benchmark p");
        assertEquals(List.of("run", "repeat", "batchSize"), List.copyOf(runner.getMemberKeys()));
        assertEquals(1, runner.getMember("repeat").asLong());
        // A setting that was never given is absent, so reading it fails with
        // UnknownIdentifierException.
        PolyglotException error = assertThrows(PolyglotException.class, () -> runner.getMember("unit"));
        assertInstanceOf(UnknownIdentifierException.class, error.getCause());
    }

    @Test
    void executesAnotherRunnersWorkload() {
        // Escaped twice, once for Java and once for the pmh string literal. The inner source's
        // Runner is stored as inner, and run is its run member.
        String inner = "eval(\"pmh\", \"p = eval(\\\"probe\\\", \\\"\\\")\\nbenchmark p.count(p)\")";
        Value runner = Context.newBuilder().build().eval("pmh", "inner = " + inner + "\nrun = inner.run\nbenchmark run()");
        // The inner benchmark p.count(p) has one argument, so it returns 1.
        assertEquals(1, runner.getMember("run").execute().asLong());
    }

    @Test
    void anEvalSharedByContextsCallsEachContextsParse() {
        // A single eval node, created outside any context and then executed in both contexts
        // below.
        Expression eval = EvalExpressionNodeGen.create(com.oracle.truffle.api.source.Source.newBuilder("probe", "", "shared").build());
        for (TruffleContext context : List.of(new TruffleContext(), new TruffleContext())) {
            // enter returns the previously entered context, which leave restores in the finally
            // block.
            Object previous = context.enter(null);
            try {
                // Parsing a pmh source first, so that the pmh language exists in this context
                // before the next line reaches it.
                context.parse(com.oracle.truffle.api.source.Source.newBuilder("pmh", PROBE + "benchmark p", "setup").build());
                MicrobenchLanguage.get(null).initializeMultipleContexts();
                assertInstanceOf(ProbeLanguage.Probe.class, eval.execute(null));
            } finally {
                context.leave(null, previous);
            }
        }
    }

    @Test
    void badSourcesAreParseErrorsNamingTheLine() {
        Map<String, String> sources = Map.of(
                        "benchmark nothing", "Line 1: unknown name 'nothing'.",
                        PROBE + "benchmark p\nbenchmark p", "Line 3: a second benchmark.",
                        PROBE + "# no benchmark\n", "Line 2: no benchmark.",
                        PROBE + "benchmark p\nrepeat ten", "Line 3: a bad number at 'ten'.",
                        PROBE + "measure p", "Line 2: unknown statement 'measure'.",
                        PROBE + "benchmark p p", "Line 2: unexpected 'p'.",
                        "p = eval(\"probe\", \"\\q\")", "Line 1: an unknown escape '\\q'.",
                        "p = eval(\"probe, \"\")", "Line 1: ',' expected at '\")'.",
                        "p = eval(\"probe\", \"", "Line 1: an unterminated string.",
                        "benchmark eval(\"pmh\", \"repeat 1\")", "Line 1: no benchmark.");
        sources.forEach((source, message) -> {
            // Both parse and run are done, because the last source fails only when its nested eval
            // parses, which happens during run.
            PolyglotException error = assertThrows(PolyglotException.class, () -> Context.newBuilder().build().eval("pmh", source).getMember("run").execute());
            assertTrue(error.isSyntaxError(), source);
            assertEquals(message, error.getMessage(), source);
        });
    }

    @Test
    void failingReadInvokeAndExecuteAreEvalErrors() {
        Map<String, String> sources = Map.of(
                        "prepare p.missing", "Member 'missing' not found.",
                        "prepare p.missing()", "Member 'missing' cannot be invoked: Unknown identifier: missing",
                        "prepare p.count()()", "Value cannot be executed: Message not supported.");
        sources.forEach((source, message) -> {
            // These failures happen while prepare runs, so they surface from eval itself and are
            // not syntax errors.
            PolyglotException error = assertThrows(PolyglotException.class, () -> Context.newBuilder().build().eval("pmh", PROBE + source + "\nbenchmark p"));
            assertFalse(error.isSyntaxError(), source);
            assertInstanceOf(EvalError.class, error.getCause());
            assertEquals(message, error.getMessage(), source);
        });
    }
}
