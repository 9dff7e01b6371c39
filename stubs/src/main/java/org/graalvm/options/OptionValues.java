// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package org.graalvm.options;

/** The value of each option, or its default where none was given. */
public interface OptionValues {
    <T> T get(OptionKey<T> optionKey);
}
