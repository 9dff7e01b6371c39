// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package org.graalvm.options;

/** An option's key; its type is the type of its default value. */
public final class OptionKey<T> {

    private final T defaultValue;

    public OptionKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
