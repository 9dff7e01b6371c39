/*
 * Immutable settings for one microbenchmark: the Expression to run, a repeat count, a batch size,
 * a unit label and two iteration counts.
 */
package org.graalvm.polybench.micro;

import org.graalvm.polybench.micro.expr.Expression;

public final class Microbench {
    public final int repeat;
    public final int batchSize;
    public final String unit;
    public final Expression benchmark;
    /**
     * Boxed, unlike repeat and batchSize, so these two may be null.
     */
    public final Integer warmupIterations;
    public final Integer iterations;

    Microbench(int repeat, int batchSize, String unit, Expression benchmark, Integer warmupIterations, Integer iterations) {
        this.repeat = repeat;
        this.batchSize = batchSize;
        this.unit = unit;
        this.benchmark = benchmark;
        this.warmupIterations = warmupIterations;
        this.iterations = iterations;
    }
}
