// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.interop;

/** A guest value that answers the interop messages through its library exports. */
public interface TruffleObject {
}
