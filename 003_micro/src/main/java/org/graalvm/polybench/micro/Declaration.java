/*
 * Pairs a declared name with a factory whose create() supplies its Expression, so the expression
 * is built only when asked for.
 */
package org.graalvm.polybench.micro;

import org.graalvm.polybench.micro.expr.Expression;

final class Declaration {
    final String name;
    final ExpressionFactory expression;

    Declaration(String name, ExpressionFactory expression) {
        this.name = name;
        this.expression = expression;
    }

    @FunctionalInterface
    interface ExpressionFactory {
        Expression create();
    }
}
