// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.instrumentation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.oracle.truffle.api.TruffleContext;

/** Where instruments attach their listeners. */
public final class Instrumenter {

    private final List<ContextsListener> contextsListeners = new CopyOnWriteArrayList<>();

    Instrumenter() {
    }

    public void attachContextsListener(ContextsListener listener, boolean includeActiveContexts) {
        contextsListeners.add(listener);
    }

    /** Host side: tells each attached listener of a new context. */
    public void notifyContextCreated(TruffleContext context) {
        for (ContextsListener listener : contextsListeners) {
            listener.onContextCreated(context);
        }
    }
}
