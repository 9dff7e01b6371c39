/*
 * Runs Main on sample.pmh with both instrument options, captures what it prints and checks that
 * the expected lines appear.
 */
package org.graalvm.polybench.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void runsTheSampleWithBothInstruments() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so everything Main prints is in the buffer before it is read; the original
        // stream is restored in the finally block.
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[]{"--allocated-bytes=true", "--memory-usage=true", "sample.pmh"});
        } finally {
            System.setOut(out);
        }
        String output = printed.toString();
        // Each entry is checked as a substring, so the byte counts after the getAllocatedBytes and
        // memory prefixes may be any value.
        for (String line : new String[]{"repeat = 1000", "unit = ns", "getAllocatedBytes() before run: ", "getAllocatedBytes() after run: ", "run() returned: 8", "memory peak = ", "memory average = "}) {
            assertTrue(output.contains(line), () -> "no '" + line + "' in:\n" + output);
        }
    }
}
