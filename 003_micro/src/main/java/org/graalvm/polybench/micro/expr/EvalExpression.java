package org.graalvm.polybench.micro.expr;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.source.Source;

/**
 * {@code eval(LANGUAGE, CODE)}: parses the source with its language and calls the result. While
 * the language serves a single context, the parsed call target is bound once.
 */
public abstract class EvalExpression extends Expression {

    final Source source;

    EvalExpression(Source source) {
        this.source = source;
    }

    CallTarget parse(TruffleLanguage.Env env) {
        return env.parsePublic(source);
    }

    @Specialization(assumptions = "getLanguage().getSingleContextAssumption()")
    Object doSingleContext(@Cached("create(parse(getContext()))") DirectCallNode call) {
        return call.call();
    }

    @Specialization(replaces = "doSingleContext", guards = "call.getCallTarget() == codeTarget", limit = "1")
    Object doCached(@Bind("parse(getContext())") CallTarget codeTarget, @Cached("create(codeTarget)") DirectCallNode call) {
        return call.call();
    }

    @Specialization(replaces = "doCached")
    Object generic(@Cached IndirectCallNode call) {
        return call.call(parse(getContext()));
    }
}
