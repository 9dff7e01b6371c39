/*
 * Registers the allocated-bytes instrument under id "allocated-bytes" and lets the runtime create
 * it through this provider by calling create, which returns a new instance each time.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;

import java.util.Collection;
import java.util.Collections;

@GeneratedBy(AllocatedBytesInstrument.class)
@TruffleInstrument.Registration(id = "allocated-bytes", name = "Polybench Allocated Bytes Instrument")
public final class AllocatedBytesInstrumentProvider implements TruffleInstrument.Provider {

    @Override
    public String getInstrumentClassName() {
        return "org.graalvm.polybench.instruments.AllocatedBytesInstrument";
    }

    @Override
    public TruffleInstrument create() {
        return new AllocatedBytesInstrument();
    }

    @Override
    public Collection<String> getServicesClassNames() {
        // The instrument exports no services, so the set is empty.
        return Collections.emptySet();
    }
}
