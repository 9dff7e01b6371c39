// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.LibraryExport;

/** The polyglot bindings of one context: members readable, writable and listed. */
final class PolyglotBindings implements TruffleObject {

    static {
        LibraryExport.register(PolyglotBindings.class, new Export(PolyglotBindings.class, new BindingsLibrary()));
        LibraryExport.register(Keys.class, new Export(Keys.class, new KeysLibrary()));
    }

    private final Map<String, Object> members = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The names of the members, as an interop array. */
    static final class Keys implements TruffleObject {
        final String[] names;

        Keys(String[] names) {
            this.names = names;
        }
    }

    private static final class Export extends LibraryExport<InteropLibrary> {
        private final InteropLibrary library;

        Export(Class<?> receiverClass, InteropLibrary library) {
            super(InteropLibrary.class, receiverClass, false, false, 0);
            this.library = library;
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            return library;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            return library;
        }
    }

    private static final class BindingsLibrary extends InteropLibrary {
        @Override
        public boolean accepts(Object receiver) {
            return receiver instanceof PolyglotBindings;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

        @Override
        public boolean hasMembers(Object receiver) {
            return true;
        }

        @Override
        public Object getMembers(Object receiver, boolean includeInternal) {
            return new Keys(((PolyglotBindings) receiver).members.keySet().toArray(new String[0]));
        }

        @Override
        public boolean isMemberReadable(Object receiver, String member) {
            return ((PolyglotBindings) receiver).members.containsKey(member);
        }

        @Override
        public Object readMember(Object receiver, String member) throws UnknownIdentifierException {
            Map<String, Object> members = ((PolyglotBindings) receiver).members;
            synchronized (members) {
                if (!members.containsKey(member)) {
                    throw UnknownIdentifierException.create(member);
                }
                return members.get(member);
            }
        }

        @Override
        public void writeMember(Object receiver, String member, Object value) {
            ((PolyglotBindings) receiver).members.put(member, value);
        }
    }

    private static final class KeysLibrary extends InteropLibrary {
        @Override
        public boolean accepts(Object receiver) {
            return receiver instanceof Keys;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

        @Override
        public boolean hasArrayElements(Object receiver) {
            return true;
        }

        @Override
        public long getArraySize(Object receiver) {
            return ((Keys) receiver).names.length;
        }

        @Override
        public boolean isArrayElementReadable(Object receiver, long index) {
            return index >= 0 && index < ((Keys) receiver).names.length;
        }

        @Override
        public Object readArrayElement(Object receiver, long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(receiver, index)) {
                throw InvalidArrayIndexException.create(index);
            }
            return ((Keys) receiver).names[(int) index];
        }
    }
}
