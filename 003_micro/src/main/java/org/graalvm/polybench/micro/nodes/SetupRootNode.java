/*
 * Root node for one pmh source. Each execution first runs the prepare expressions for their side
 * effects. It then wraps the spec and a workload call target in a new Runner, copies the Runner's
 * members into the current context's polyglot bindings and returns the Runner. The workload call
 * target is built once, in the constructor, so every Runner this node makes shares it.
 */
package org.graalvm.polybench.micro.nodes;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.RootNode;

import java.util.Map;

import org.graalvm.polybench.micro.EvalError;
import org.graalvm.polybench.micro.Microbench;
import org.graalvm.polybench.micro.MicrobenchLanguage;
import org.graalvm.polybench.micro.Runner;
import org.graalvm.polybench.micro.expr.Expression;

/**
 * Evaluating a {@code pmh} source: runs each prepare expression once, in order, then makes the
 * Runner, writes its members into the polyglot bindings and returns it.
 */
public abstract class SetupRootNode extends RootNode {

    private final Microbench spec;
    @Children private final Expression[] prepare;
    /**
     * One WorkloadRootNode per setup node, so repeated setups reuse one workload call target.
     */
    private final CallTarget workload;

    SetupRootNode(MicrobenchLanguage language, Microbench spec, Expression[] prepare) {
        super(language);
        this.spec = spec;
        this.prepare = prepare;
        this.workload = new WorkloadRootNode(language, spec).getCallTarget();
    }

    /**
     * Read afresh on each execution, from the context this node belongs to.
     */
    Object getPolyglotBindings() {
        return MicrobenchLanguage.getContext(this).getPolyglotBindings();
    }

    @ExplodeLoop
    @Specialization(limit = "1")
    Object doPrepare(VirtualFrame frame, @Bind("getPolyglotBindings()") Object bindings,
                    @CachedLibrary("bindings") InteropLibrary interop) {
        // Results are dropped. In the tests, "prepare p" with p bound to a probe eval counts
        // exactly one evaluation before any run.
        for (Expression expression : prepare) {
            expression.execute(frame);
        }
        // Made only after every prepare expression has finished, so a failing prepare yields no
        // Runner and writes no bindings.
        Runner runner = new Runner(spec, workload);
        for (Map.Entry<String, Object> member : runner.getMemberValues().entrySet()) {
            try {
                // In the tests, context.getPolyglotBindings().getMember("repeat") then reads 3. If
                // one write fails, the members written before it stay in the bindings.
                interop.writeMember(bindings, member.getKey(), member.getValue());
            } catch (InteropException e) {
                throw new EvalError(this, "Cannot write '%s' into the polyglot bindings: %s", member.getKey(), e.getMessage());
            }
        }
        return runner;
    }
}
