// Stand-in (stubs/): written from this project's callers; the real framework is not used.
package com.oracle.truffle.api.interop;

import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/**
 * The interop messages that this project sends and answers. A receiver whose class exports none
 * answers false, or throws UnsupportedMessageException.
 */
public abstract class InteropLibrary extends Library {

    private static final LibraryFactory<InteropLibrary> FACTORY = new LibraryFactory<>(InteropLibrary.class) {
        @Override
        protected InteropLibrary createDefault(Object receiver) {
            return new Default(receiver.getClass());
        }

        @Override
        protected InteropLibrary createDispatched() {
            return new Dispatched();
        }
    };

    protected InteropLibrary() {
    }

    public static InteropLibrary getUncached() {
        return FACTORY.getUncached();
    }

    /**
     * The library is found from the receiver's class, or its nearest superclass with an export,
     * and DynamicDispatchLibrary is never asked; in Truffle, a receiver that exports
     * DynamicDispatchLibrary is answered by the exports of the class its dispatch message names.
     */
    public static InteropLibrary getUncached(Object receiver) {
        return FACTORY.getUncached(receiver);
    }

    public boolean isNull(Object receiver) {
        return false;
    }

    public boolean isExecutable(Object receiver) {
        return false;
    }

    public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasMembers(Object receiver) {
        return false;
    }

    public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMemberReadable(Object receiver, String member) {
        return false;
    }

    public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
        throw UnsupportedMessageException.create();
    }

    public void writeMember(Object receiver, String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
        throw UnsupportedMessageException.create();
    }

    public Object invokeMember(Object receiver, String member, Object... arguments)
                    throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasArrayElements(Object receiver) {
        return false;
    }

    public long getArraySize(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isArrayElementReadable(Object receiver, long index) {
        return false;
    }

    public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
        throw UnsupportedMessageException.create();
    }

    public ExceptionType getExceptionType(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    /** The library of the receivers of one class that exports none. */
    private static final class Default extends InteropLibrary {
        private final Class<?> receiverClass;

        Default(Class<?> receiverClass) {
            this.receiverClass = receiverClass;
        }

        @Override
        public boolean accepts(Object receiver) {
            return receiver.getClass() == receiverClass;
        }
    }

    /** Sends each message to the library of that call's receiver. */
    private static final class Dispatched extends InteropLibrary {
        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

        @Override
        public boolean isNull(Object receiver) {
            return FACTORY.getUncached(receiver).isNull(receiver);
        }

        @Override
        public boolean isExecutable(Object receiver) {
            return FACTORY.getUncached(receiver).isExecutable(receiver);
        }

        @Override
        public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
            return FACTORY.getUncached(receiver).execute(receiver, arguments);
        }

        @Override
        public boolean hasMembers(Object receiver) {
            return FACTORY.getUncached(receiver).hasMembers(receiver);
        }

        @Override
        public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
            return FACTORY.getUncached(receiver).getMembers(receiver, includeInternal);
        }

        @Override
        public boolean isMemberReadable(Object receiver, String member) {
            return FACTORY.getUncached(receiver).isMemberReadable(receiver, member);
        }

        @Override
        public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
            return FACTORY.getUncached(receiver).readMember(receiver, member);
        }

        @Override
        public void writeMember(Object receiver, String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
            FACTORY.getUncached(receiver).writeMember(receiver, member, value);
        }

        @Override
        public Object invokeMember(Object receiver, String member, Object... arguments)
                        throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
            return FACTORY.getUncached(receiver).invokeMember(receiver, member, arguments);
        }

        @Override
        public boolean hasArrayElements(Object receiver) {
            return FACTORY.getUncached(receiver).hasArrayElements(receiver);
        }

        @Override
        public long getArraySize(Object receiver) throws UnsupportedMessageException {
            return FACTORY.getUncached(receiver).getArraySize(receiver);
        }

        @Override
        public boolean isArrayElementReadable(Object receiver, long index) {
            return FACTORY.getUncached(receiver).isArrayElementReadable(receiver, index);
        }

        @Override
        public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
            return FACTORY.getUncached(receiver).readArrayElement(receiver, index);
        }

        @Override
        public ExceptionType getExceptionType(Object receiver) throws UnsupportedMessageException {
            return FACTORY.getUncached(receiver).getExceptionType(receiver);
        }
    }
}
