/*
 * Executes the setup root node with one cached InteropLibrary for the polyglot bindings object.
 * The first execution creates and adopts that library under the node lock, sets the single state
 * bit and then calls doPrepare with the frame, the bindings and the library. Later executions
 * reuse the library directly, assuming it still accepts whatever getPolyglotBindings returns.
 */
package org.graalvm.polybench.micro.nodes;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.concurrent.locks.Lock;

import org.graalvm.polybench.micro.Microbench;
import org.graalvm.polybench.micro.MicrobenchLanguage;
import org.graalvm.polybench.micro.expr.Expression;

@GeneratedBy(SetupRootNode.class)
public final class SetupRootNodeGen extends SetupRootNode {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    @CompilerDirectives.CompilationFinal private volatile int state;
    @Child private InteropLibrary interop;

    private SetupRootNodeGen(MicrobenchLanguage language, Microbench spec, Expression[] prepare) {
        super(language, spec, prepare);
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        int stateValue = this.state;
        if (stateValue != 0 /* is-active */) {
            Object bindings = this.getPolyglotBindings();
            // Checked only when assertions are enabled; otherwise a bindings object the library
            // does not accept reaches doPrepare unchecked.
            assert this.interop.accepts(bindings);
            return doPrepare(frameValue, bindings, this.interop);
        }
        // The first run leaves compiled code because the library child and the state are about to
        // be set.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(frameValue);
    }

    private Object executeAndSpecialize(VirtualFrame frameValue) {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        try {
            int stateValue = this.state;
            Object bindings = this.getPolyglotBindings();
            // insert adopts the new library as a child of this node, created for the bindings
            // object seen at first execution.
            this.interop = this.insert(INTEROP_LIBRARY.create(bindings));
            stateValue = stateValue | 0b1 /* add-active doPrepare(VirtualFrame, Object, InteropLibrary) */;
            this.state = stateValue;
            // The lock is released before doPrepare runs the preparation; the finally block
            // unlocks only if creating the library threw first.
            lock.unlock();
            hasLock = false;
            return doPrepare(frameValue, bindings, this.interop);
        } finally {
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    /**
     * The state is either 0 or has only bit 0 set, so the node reports only uninitialized or
     * monomorphic.
     */
    public NodeCost getCost() {
        int stateValue = this.state;
        if (stateValue == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            return NodeCost.MONOMORPHIC;
        }
    }

    public static SetupRootNode create(MicrobenchLanguage language, Microbench spec, Expression[] prepare) {
        return new SetupRootNodeGen(language, spec, prepare);
    }
}
