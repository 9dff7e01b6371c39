/*
 * Tests, through the polyglot API, that the function counts the caller's allocations, appears only
 * when enabled, refuses arguments, and that a misspelt option key fails context creation.
 */
package org.graalvm.polybench.instruments;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.interop.ArityException;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.Test;

class AllocatedBytesInstrumentTest {

    @Test
    void countsTheBytesTheCallingThreadAllocates() {
        Value bindings = Context.newBuilder().option("allocated-bytes", "true").build().getPolyglotBindings();
        Value getAllocatedBytes = bindings.getMember("getAllocatedBytes");
        long before = getAllocatedBytes.execute().asLong();
        // 1 << 20 is 1,048,576 bytes, so at least that many bytes must be counted between the two
        // calls.
        byte[] allocated = new byte[1 << 20];
        long after = getAllocatedBytes.execute().asLong();
        assertTrue(before > 0);
        assertTrue(after - before >= allocated.length, () -> "allocated " + (after - before));
    }

    @Test
    void isAbsentUnlessEnabled() {
        assertFalse(Context.newBuilder().build().getPolyglotBindings().hasMember("getAllocatedBytes"));
    }

    @Test
    void refusesArgumentsAndUnknownOptions() {
        Value getAllocatedBytes = Context.newBuilder().option("allocated-bytes", "true").build().getPolyglotBindings().getMember("getAllocatedBytes");
        PolyglotException error = assertThrows(PolyglotException.class, () -> getAllocatedBytes.execute(1));
        assertInstanceOf(ArityException.class, error.getCause());
        // The key "allocated-byte" lacks the final s, so building the context must fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Context.newBuilder().option("allocated-byte", "true").build());
    }
}
