// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package org.graalvm.options;

/** The options that an instrument or language describes. */
public interface OptionDescriptors extends Iterable<OptionDescriptor> {
    OptionDescriptor get(String optionName);
}
