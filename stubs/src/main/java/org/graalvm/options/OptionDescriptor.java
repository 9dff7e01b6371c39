// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package org.graalvm.options;

/** An option's name and key; the host reads only these two. */
public final class OptionDescriptor {

    private final OptionKey<?> key;
    private final String name;

    private OptionDescriptor(OptionKey<?> key, String name) {
        this.key = key;
        this.name = name;
    }

    public static Builder newBuilder(OptionKey<?> key, String name) {
        return new Builder(new OptionDescriptor(key, name));
    }

    public OptionKey<?> getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** Takes the descriptive settings, which the stand-in host does not show. */
    public static final class Builder {
        private final OptionDescriptor descriptor;

        private Builder(OptionDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        public Builder deprecated(boolean deprecated) {
            return this;
        }

        public Builder help(String help) {
            return this;
        }

        public Builder usageSyntax(String usageSyntax) {
            return this;
        }

        public Builder category(OptionCategory category) {
            return this;
        }

        public Builder stability(OptionStability stability) {
            return this;
        }

        public OptionDescriptor build() {
            return descriptor;
        }
    }
}
