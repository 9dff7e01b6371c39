/*
 * Lets the Truffle runtime find the instrument registered under id "memory-usage". It names the
 * MemoryUsageInstrument class, returns a new instance from each create call, and declares no
 * services.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;

import java.util.Collection;
import java.util.Collections;

@GeneratedBy(MemoryUsageInstrument.class)
@TruffleInstrument.Registration(
        id = "memory-usage",
        name = "Polybench Memory Usage Instrument"
)
public final class MemoryUsageInstrumentProvider implements TruffleInstrument.Provider {
    public MemoryUsageInstrumentProvider() {
    }

    public String getInstrumentClassName() {
        return "org.graalvm.polybench.instruments.MemoryUsageInstrument";
    }

    public TruffleInstrument create() {
        return new MemoryUsageInstrument();
    }

    public Collection<String> getServicesClassNames() {
        // An empty set means no service classes can be looked up through this instrument.
        return Collections.emptySet();
    }
}
