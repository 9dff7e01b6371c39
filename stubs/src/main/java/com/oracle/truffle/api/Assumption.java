// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api;

/** Holds until invalidated, and never again after that. */
public final class Assumption {

    private volatile boolean valid = true;

    private Assumption() {
    }

    public static Assumption create() {
        return new Assumption();
    }

    public static boolean isValidAssumption(Assumption assumption) {
        return assumption != null && assumption.isValid();
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }
}
