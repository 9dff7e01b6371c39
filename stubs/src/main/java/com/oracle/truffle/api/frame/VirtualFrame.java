// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.frame;

/** The frame of one call: it holds the call's arguments. */
public interface VirtualFrame {
    Object[] getArguments();
}
