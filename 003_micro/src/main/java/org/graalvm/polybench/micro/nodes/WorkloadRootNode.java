package org.graalvm.polybench.micro.nodes;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.RootNode;

import org.graalvm.polybench.micro.Microbench;
import org.graalvm.polybench.micro.MicrobenchLanguage;
import org.graalvm.polybench.micro.expr.Expression;

/** The call target of a Runner's {@code run}: evaluates the benchmark repeat times, returning the last value. */
final class WorkloadRootNode extends RootNode {

    @Child private Expression benchmark;
    private final int repeat;

    WorkloadRootNode(MicrobenchLanguage language, Microbench spec) {
        super(language);
        this.benchmark = insert(spec.benchmark);
        this.repeat = spec.repeat;
    }

    @Override
    public Object execute(VirtualFrame frame) {
        Object result = null;
        for (int i = 0; i < repeat; i++) {
            result = benchmark.execute(frame);
        }
        return result;
    }
}
