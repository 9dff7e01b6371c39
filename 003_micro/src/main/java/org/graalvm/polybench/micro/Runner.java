/*
 * Gives evaluating a pmh source its result: an interop object whose readable members are taken
 * from a Microbench spec plus a run function. Members live in one insertion-ordered map, which
 * both member reads and the listed names use. The run function calls the workload call target,
 * through a cached direct call node while few targets are seen and through an indirect call once
 * there are more.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.IndirectCallNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What evaluating a {@code pmh} source returns: {@code run}, which runs the benchmark, then
 * {@code repeat}, {@code batchSize}, and {@code unit}, {@code warmupIterations} and
 * {@code iterations} where the source sets them.
 */
@ExportLibrary(InteropLibrary.class)
public final class Runner implements TruffleObject {

    /**
     * Insertion order keeps run first, then repeat and batchSize, then the optional settings, both
     * for getMembers and for getMemberValues.
     */
    private final Map<String, Object> members = new LinkedHashMap<>();

    public Runner(Microbench spec, CallTarget workload) {
        members.put("run", new Workload(workload));
        // repeat and batchSize are always present, since the parser defaults them to 1; the other
        // settings appear only when set.
        members.put("repeat", spec.repeat);
        members.put("batchSize", spec.batchSize);
        if (spec.unit != null) {
            members.put("unit", spec.unit);
        }
        if (spec.warmupIterations != null) {
            members.put("warmupIterations", spec.warmupIterations);
        }
        if (spec.iterations != null) {
            members.put("iterations", spec.iterations);
        }
    }

    /** The members by name, in the order that getMembers lists them. */
    public Map<String, Object> getMemberValues() {
        // This is a read-only view of the map, which this class does not change after
        // construction.
        return Collections.unmodifiableMap(members);
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    boolean isMemberReadable(String member) {
        return members.containsKey(member);
    }

    @ExportMessage
    Object readMember(String member) throws UnknownIdentifierException {
        // An unknown name raises UnknownIdentifierException instead of returning null.
        if (!isMemberReadable(member)) {
            throw UnknownIdentifierException.create(member);
        }
        return members.get(member);
    }

    @ExportMessage
    MemberList getMembers(boolean includeInternal) {
        // A new array copy of the names is made on each call.
        return new MemberList(members.keySet().toArray(new String[0]));
    }

    @ExportLibrary(InteropLibrary.class)
    static final class MemberList implements TruffleObject {
        private final String[] names;

        MemberList(String[] names) {
            this.names = names;
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return names.length;
        }

        @ExportMessage
        boolean isArrayElementReadable(long index) {
            // Only indexes from 0 to length - 1 are readable; -1 and length are both out of range.
            return index >= 0 && index < names.length;
        }

        @ExportMessage
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                throw InvalidArrayIndexException.create(index);
            }
            return names[(int) index];
        }
    }

    /** Runs the benchmark: its call target evaluates the benchmark expression repeat times. */
    @ExportLibrary(InteropLibrary.class)
    static final class Workload implements TruffleObject {
        /**
         * The target that the Execute specializations call, and the value their cache guard
         * compares by identity.
         */
        final CallTarget workload;

        Workload(CallTarget workload) {
            this.workload = workload;
        }

        @ExportMessage
        boolean isExecutable() {
            return true;
        }

        @ExportMessage
        static final class Execute {
            /**
             * Up to three distinct workload targets per call site each keep a direct call node,
             * matched by target identity.
             */
            @Specialization(guards = "callNode.getCallTarget() == receiver.workload", limit = "3")
            static Object doCached(Workload receiver, Object[] arguments, @Cached("create(receiver.workload)") DirectCallNode callNode) {
                // The arguments pass unchanged to the call target.
                return callNode.call(arguments);
            }

            /**
             * Beyond the limit this specialization replaces the cached one for all workloads, and
             * each call then goes through one indirect call node.
             */
            @Specialization(replaces = "doCached")
            static Object doGeneric(Workload receiver, Object[] arguments, @Cached IndirectCallNode callNode) {
                return callNode.call(receiver.workload, arguments);
            }
        }
    }
}
