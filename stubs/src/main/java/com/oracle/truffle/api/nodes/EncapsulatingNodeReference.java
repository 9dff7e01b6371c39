// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.nodes;

/** The node that stands, on this thread, for a call made through an uncached library. */
public final class EncapsulatingNodeReference {

    private static final ThreadLocal<EncapsulatingNodeReference> CURRENT = ThreadLocal.withInitial(EncapsulatingNodeReference::new);

    private Node node;

    private EncapsulatingNodeReference() {
    }

    public static EncapsulatingNodeReference getCurrent() {
        return CURRENT.get();
    }

    public Node set(Node newNode) {
        Node previous = node;
        node = newNode;
        return previous;
    }
}
