// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** A node of a guest program's tree: it adopts the children it inserts. */
public abstract class Node {

    /** Serializes the specialization of every node. */
    private static final Lock LOCK = new ReentrantLock();

    private Node parent;

    /** A field that holds a child node. */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.FIELD)
    public @interface Child {
    }

    /** A field that holds an array of child nodes. */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.FIELD)
    public @interface Children {
    }

    protected Node() {
    }

    protected final <T extends Node> T insert(T newChild) {
        if (newChild != null && newChild.isAdoptable()) {
            ((Node) newChild).parent = this;
        }
        return newChild;
    }

    public boolean isAdoptable() {
        return true;
    }

    public NodeCost getCost() {
        return NodeCost.MONOMORPHIC;
    }

    protected final Lock getLock() {
        return LOCK;
    }

    protected final boolean assertAdopted() {
        return !isAdoptable() || parent != null;
    }
}
