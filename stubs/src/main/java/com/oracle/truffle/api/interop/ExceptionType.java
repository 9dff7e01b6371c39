// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.interop;

/** What kind of error a guest exception is. */
public enum ExceptionType {
    RUNTIME_ERROR,
    PARSE_ERROR
}
