/*
 * Tests the instrument through the polyglot API. They cover a real start/stop run, stop without
 * start, absence when disabled, and interop errors for arguments, unknown members and array
 * indexes.
 */
package org.graalvm.polybench.instruments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnknownIdentifierException;

import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.Test;

class MemoryUsageInstrumentTest {

    /**
     * Each call builds a fresh context with the instrument enabled, so tests do not share tracking
     * state.
     */
    private static Value bindings() {
        return Context.newBuilder().option("memory-usage", "true").build().getPolyglotBindings();
    }

    @Test
    void tracksPeakAndAverageHeapSize() throws InterruptedException {
        Value bindings = bindings();
        assertTrue(bindings.getMember("startContextMemoryTracking").execute().isNull());
        // 64 arrays of 65,536 bytes, about 4 MiB in all, are allocated with a 1 ms pause after
        // each so that the measuring thread has time to take samples during the growth.
        byte[][] allocated = new byte[64][];
        for (int i = 0; i < allocated.length; i++) {
            allocated[i] = new byte[1 << 16];
            Thread.sleep(1);
        }
        Value usage = bindings.getMember("stopContextMemoryTracking").execute();
        // Member keys must come back in insertion order, peak before average.
        assertEquals(List.of("peak", "average"), List.copyOf(usage.getMemberKeys()));
        long peak = usage.getMember("peak").asLong();
        long average = usage.getMember("average").asLong();
        // The average can never exceed the peak because each sample is at most the running
        // maximum; the message lambda runs only on failure.
        assertTrue(average > 0 && peak >= average, () -> "peak " + peak + ", average " + average);
    }

    @Test
    void stopWithoutStartGivesOneMeasurement() {
        Value usage = bindings().getMember("stopContextMemoryTracking").execute();
        // With exactly one measurement, total / count equals that measurement, so peak and average
        // match.
        assertEquals(usage.getMember("peak").asLong(), usage.getMember("average").asLong());
    }

    @Test
    void isAbsentUnlessEnabled() {
        Value bindings = Context.newBuilder().build().getPolyglotBindings();
        assertFalse(bindings.hasMember("startContextMemoryTracking"));
        assertFalse(bindings.hasMember("stopContextMemoryTracking"));
    }

    @Test
    void refusesArgumentsUnknownMembersAndIndexesOutOfRange() throws Exception {
        Value bindings = bindings();
        // The test expects the ArityException to reach the host as the cause of a
        // PolyglotException.
        PolyglotException arity = assertThrows(PolyglotException.class, () -> bindings.getMember("startContextMemoryTracking").execute(1));
        assertInstanceOf(ArityException.class, arity.getCause());
        Value usage = bindings.getMember("stopContextMemoryTracking").execute();
        PolyglotException unknown = assertThrows(PolyglotException.class, () -> usage.getMember("median"));
        assertInstanceOf(UnknownIdentifierException.class, unknown.getCause());

        // Builds ReadOnlyProperties directly, through same-package access, to test its member
        // array without a context.
        Object members = InteropLibrary.getUncached().getMembers(new MemoryUsageInstrument.ReadOnlyProperties(Map.of("peak", 1L)), false);
        InteropLibrary array = InteropLibrary.getUncached(members);
        assertEquals("peak", array.readArrayElement(members, 0));
        assertThrows(InvalidArrayIndexException.class, () -> array.readArrayElement(members, 1));
        // A negative index must be rejected as well as an index past the end.
        assertThrows(InvalidArrayIndexException.class, () -> array.readArrayElement(members, -1));
    }
}
