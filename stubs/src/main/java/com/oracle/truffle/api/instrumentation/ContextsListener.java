// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.instrumentation;

import com.oracle.truffle.api.TruffleContext;

/** Hears of each context the host creates. */
public interface ContextsListener {
    void onContextCreated(TruffleContext context);
}
