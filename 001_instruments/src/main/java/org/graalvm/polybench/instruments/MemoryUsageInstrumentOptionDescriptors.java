/*
 * Describes the single "memory-usage" option to the GraalVM options system. Lookup by name and
 * iteration both produce a descriptor bound to MemoryUsageInstrument.ENABLED, marked expert and
 * experimental.
 */
package org.graalvm.polybench.instruments;

import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Iterator;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionStability;

@GeneratedBy(MemoryUsageInstrument.class)
final class MemoryUsageInstrumentOptionDescriptors implements OptionDescriptors {
   public OptionDescriptor get(String optionName) {
      switch(optionName) {
      case "memory-usage":
         return OptionDescriptor.newBuilder(MemoryUsageInstrument.ENABLED, "memory-usage").deprecated(false).help("Enable the Memory Usage Instrument (default: false).").usageSyntax("").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
      default:
         // Any other name, including near matches or different letter case, returns null, meaning
         // the option is not known here.
         return null;
      }
   }

   public Iterator<OptionDescriptor> iterator() {
      // Builds a fresh one-element list on every call. Its descriptor must be kept identical to
      // the one returned by get.
      return Arrays.asList(OptionDescriptor.newBuilder(MemoryUsageInstrument.ENABLED, "memory-usage").deprecated(false).help("Enable the Memory Usage Instrument (default: false).").usageSyntax("").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build()).iterator();
   }
}
