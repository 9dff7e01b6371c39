/*
 * Describes the single instrument option "allocated-bytes" to the options system, tied to the
 * enabled key of AllocatedBytesInstrument; get finds it by name and iterator lists it.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Iterator;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionStability;

@GeneratedBy(AllocatedBytesInstrument.class)
final class AllocatedBytesInstrumentOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String optionName) {
        switch (optionName) {
            case "allocated-bytes":
                return OptionDescriptor.newBuilder(AllocatedBytesInstrument.enabled, "allocated-bytes")
                        .deprecated(false)
                        .help("Enable the Allocated Bytes Instrument (default: false).")
                        .usageSyntax("")
                        .category(OptionCategory.EXPERT)
                        .stability(OptionStability.EXPERIMENTAL).build();
        }
        // Any name other than exactly "allocated-bytes", including a different letter case, gets
        // null, which marks the option as unknown.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Builds a fresh descriptor on each call with the same settings as get, so help, category
        // or stability changes must be made in both places.
        return Arrays.asList(new OptionDescriptor[]{
                OptionDescriptor.newBuilder(AllocatedBytesInstrument.enabled, "allocated-bytes")
                        .deprecated(false)
                        .help("Enable the Allocated Bytes Instrument (default: false).")
                        .usageSyntax("")
                        .category(OptionCategory.EXPERT)
                        .stability(OptionStability.EXPERIMENTAL).build()
        }).iterator();
    }
}
