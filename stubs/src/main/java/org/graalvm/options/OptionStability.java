// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package org.graalvm.options;

/** Whether an option may still change. */
public enum OptionStability {
    EXPERIMENTAL
}
