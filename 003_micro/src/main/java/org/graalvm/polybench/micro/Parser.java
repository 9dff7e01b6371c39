/*
 * Parses a pmh source line by line with a cursor of current line, line number and position that is
 * reset for each line. Expressions are held as factories rather than nodes, so each use of a
 * declared name creates new nodes. A name must be declared on an earlier line than its use,
 * because lookups happen while parsing. Settings are collected into a Microbench, and prepare
 * expressions are kept for getPrepare.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.source.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.polybench.micro.expr.EvalExpressionNodeGen;
import org.graalvm.polybench.micro.expr.ExecuteExpressionNodeGen;
import org.graalvm.polybench.micro.expr.Expression;
import org.graalvm.polybench.micro.expr.InvokeMemberExpressionNodeGen;
import org.graalvm.polybench.micro.expr.ReadMemberExpressionNodeGen;

/**
 * Reads a {@code pmh} source, one statement a line; blank lines and lines starting with {@code #}
 * are skipped.
 *
 * <pre>
 * NAME = EXPR          declaration: each later use of NAME builds a fresh EXPR
 * prepare EXPR         evaluated once, in order, when the source is evaluated
 * benchmark EXPR       required, once
 * repeat INT           default 1
 * batchSize INT        default 1
 * unit STRING
 * warmupIterations INT
 * iterations INT
 *
 * EXPR   := eval(STRING, STRING) | NAME | EXPR.NAME | EXPR.NAME(ARGS) | EXPR(ARGS)
 * ARGS   := nothing, or EXPR separated by commas
 * STRING := "..." with \" \\ \n \t
 * </pre>
 */
final class Parser {

    private final Source source;
    /**
     * Declarations are looked up at parse time; redeclaring a name affects only later lines, while
     * earlier uses keep the factory they captured.
     */
    private final Map<String, Declaration> declarations = new HashMap<>();
    private final List<Expression> prepare = new ArrayList<>();
    private String line;
    private int lineNumber;
    private int position;

    Parser(Source source) {
        this.source = source;
    }

    /**
     * Returns a new array, or Expression.EMPTY itself when there are no prepare statements.
     */
    Expression[] getPrepare() {
        return prepare.toArray(Expression.EMPTY);
    }

    Microbench parse() {
        Expression benchmark = null;
        int repeat = 1;
        int batchSize = 1;
        String unit = null;
        Integer warmupIterations = null;
        Integer iterations = null;
        // The -1 limit keeps trailing empty elements, which the line-number logic for a missing
        // benchmark depends on; \r?\n also accepts CRLF endings.
        String[] lines = source.getCharacters().toString().split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            lineNumber = i + 1;
            line = lines[i].strip();
            position = 0;
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A word followed by = is always a declaration, even if the word is a keyword such as
            // repeat, because = is checked before the switch.
            String word = name();
            if (accept('=')) {
                declarations.put(word, new Declaration(word, expression()));
            } else {
                switch (word) {
                    case "prepare":
                        // Prepare and benchmark expressions are turned into nodes here, once each.
                        prepare.add(expression().create());
                        break;
                    case "benchmark":
                        if (benchmark != null) {
                            throw error("a second benchmark");
                        }
                        benchmark = expression().create();
                        break;
                    case "repeat":
                        // Repeated settings overwrite one another, so the last one wins; only
                        // benchmark rejects a duplicate.
                        repeat = number();
                        break;
                    case "batchSize":
                        batchSize = number();
                        break;
                    case "unit":
                        unit = string();
                        break;
                    case "warmupIterations":
                        warmupIterations = number();
                        break;
                    case "iterations":
                        iterations = number();
                        break;
                    default:
                        throw error("unknown statement '%s'", word);
                }
            }
            // After each statement only spaces may remain, so "repeat 2 3" fails with "unexpected
            // '3'".
            skipSpaces();
            if (position < line.length()) {
                throw error("unexpected '%s'", line.substring(position));
            }
        }
        if (benchmark == null) {
            lineNumber = lines.length > 1 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
            throw error("no benchmark");
        }
        return new Microbench(repeat, batchSize, unit, benchmark, warmupIterations, iterations);
    }

    private Declaration.ExpressionFactory expression() {
        Declaration.ExpressionFactory expression = primary();
        while (true) {
            // The current factory is copied into a local so that each new lambda wraps the
            // previous expression, not the variable updated by later loop passes.
            Declaration.ExpressionFactory receiver = expression;
            if (accept('.')) {
                String member = name();
                if (accept('(')) {
                    Declaration.ExpressionFactory[] arguments = arguments();
                    // Argument and receiver nodes are created inside the lambda, so each call to
                    // create builds a complete new tree.
                    expression = () -> InvokeMemberExpressionNodeGen.create(member, create(arguments), receiver.create());
                } else {
                    expression = () -> ReadMemberExpressionNodeGen.create(member, receiver.create());
                }
            } else if (accept('(')) {
                Declaration.ExpressionFactory[] arguments = arguments();
                // Postfix forms chain from left to right: f(x)() becomes an execute node whose
                // receiver is the execute node built for f(x).
                expression = () -> ExecuteExpressionNodeGen.create(create(arguments), receiver.create());
            } else {
                return expression;
            }
        }
    }

    private Declaration.ExpressionFactory primary() {
        String name = name();
        // eval is special only when a parenthesis follows; otherwise a declaration named eval is
        // looked up.
        if (name.equals("eval") && accept('(')) {
            String language = string();
            expect(',');
            String code = string();
            expect(')');
            // The Source is built once at parse time and shared by every node created from this
            // factory.
            Source evaluated = Source.newBuilder(language, code, "eval").build();
            return () -> EvalExpressionNodeGen.create(evaluated);
        }
        Declaration declaration = declarations.get(name);
        if (declaration == null) {
            throw error("unknown name '%s'", name);
        }
        return declaration.expression;
    }

    /** The arguments after an opening parenthesis, up to the closing one. */
    private Declaration.ExpressionFactory[] arguments() {
        List<Declaration.ExpressionFactory> arguments = new ArrayList<>();
        // An immediate ) means an empty argument list.
        if (!accept(')')) {
            do {
                arguments.add(expression());
            } while (accept(','));
            expect(')');
        }
        return arguments.toArray(new Declaration.ExpressionFactory[0]);
    }

    private static Expression[] create(Declaration.ExpressionFactory[] factories) {
        // No arguments reuse the shared empty array instead of allocating a new one.
        Expression[] expressions = factories.length == 0 ? Expression.EMPTY : new Expression[factories.length];
        for (int i = 0; i < factories.length; i++) {
            expressions[i] = factories[i].create();
        }
        return expressions;
    }

    private String name() {
        skipSpaces();
        int start = position;
        // Names follow Java identifier rules, so "2x" fails here because a digit cannot start a
        // name.
        if (position < line.length() && Character.isJavaIdentifierStart(line.charAt(position))) {
            do {
                position++;
            } while (position < line.length() && Character.isJavaIdentifierPart(line.charAt(position)));
        }
        if (start == position) {
            throw error("a name expected at '%s'", line.substring(position));
        }
        return line.substring(start, position);
    }

    private int number() {
        skipSpaces();
        int start = position;
        // Only digits are taken, so "-1" leaves an empty text and "99999999999" overflows int;
        // both make parseInt throw, which becomes a parse error.
        while (position < line.length() && Character.isDigit(line.charAt(position))) {
            position++;
        }
        try {
            return Integer.parseInt(line.substring(start, position));
        } catch (NumberFormatException e) {
            throw error("a bad number at '%s'", line.substring(start));
        }
    }

    private String string() {
        // The opening quote may be preceded by spaces, because expect skips them.
        expect('"');
        StringBuilder result = new StringBuilder();
        while (position < line.length()) {
            char c = line.charAt(position++);
            if (c == '"') {
                return result.toString();
            }
            // A backslash at the very end of the line is appended as is, and the loop then ends
            // with the unterminated-string error.
            if (c == '\\' && position < line.length()) {
                char escaped = line.charAt(position++);
                switch (escaped) {
                    case '"':
                    case '\\':
                        result.append(escaped);
                        break;
                    case 'n':
                        result.append('\n');
                        break;
                    case 't':
                        result.append('\t');
                        break;
                    default:
                        throw error("an unknown escape '\\%s'", escaped);
                }
            } else {
                result.append(c);
            }
        }
        throw error("an unterminated string");
    }

    private boolean accept(char expected) {
        skipSpaces();
        if (position < line.length() && line.charAt(position) == expected) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(char expected) {
        if (!accept(expected)) {
            throw error("'%s' expected at '%s'", expected, line.substring(position));
        }
    }

    private void skipSpaces() {
        while (position < line.length() && Character.isWhitespace(line.charAt(position))) {
            position++;
        }
    }

    private ParseError error(String message, Object... args) {
        // The message is formatted with its args first, then passed with the line number and the
        // "Line %d: %s." template to ParseError.
        return new ParseError("Line %d: %s.", lineNumber, String.format(message, args));
    }
}
