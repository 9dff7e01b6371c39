// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.source;

import java.util.Objects;

/** Guest code in a language; sources with the same language, name and text are equal. */
public final class Source {

    private final String language;
    private final String name;
    private final String characters;

    private Source(String language, String name, String characters) {
        this.language = language;
        this.name = name;
        this.characters = characters;
    }

    public static Builder newBuilder(String language, CharSequence characters, String name) {
        return new Builder(new Source(language, name, characters.toString()));
    }

    public String getLanguage() {
        return language;
    }

    public CharSequence getCharacters() {
        return characters;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Source source && Objects.equals(language, source.language) && name.equals(source.name) && characters.equals(source.characters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(language, name, characters);
    }

    public static final class Builder {
        private final Source source;

        private Builder(Source source) {
            this.source = source;
        }

        public Source build() {
            return source;
        }
    }
}
