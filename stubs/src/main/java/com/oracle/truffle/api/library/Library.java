// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

/** A set of messages, answered for each receiver by the library its class exports. */
public abstract class Library extends Node {

    protected Library() {
    }

    public abstract boolean accepts(Object receiver);
}
