// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api;

/** A callable root node. */
public interface CallTarget {
    Object call(Object... arguments);
}
