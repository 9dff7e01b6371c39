// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package org.graalvm.options;

/** Who an option is meant for. */
public enum OptionCategory {
    EXPERT
}
