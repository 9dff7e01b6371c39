// Stand-in (stubs/): written from this project's callers; the real host is not used.
package org.graalvm.polyglot;

import java.util.LinkedHashSet;
import java.util.Set;

import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;

/** A guest value; each access enters its context and sends interop messages. */
public final class Value {

    private final TruffleContext context;
    private final Object receiver;

    Value(TruffleContext context, Object receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    interface GuestAccess<T> {
        T run() throws InteropException;
    }

    /** Runs the access in the context; guest and interop errors come out as PolyglotException. */
    static <T> T enter(TruffleContext context, GuestAccess<T> access) {
        Object previous = context.enter(null);
        try {
            return access.run();
        } catch (InteropException | AbstractTruffleException e) {
            throw new PolyglotException(e);
        } finally {
            context.leave(null, previous);
        }
    }

    private InteropLibrary interop() {
        return InteropLibrary.getUncached(receiver);
    }

    public boolean isNull() {
        return receiver == null || enter(context, () -> interop().isNull(receiver));
    }

    public boolean hasMember(String key) {
        return enter(context, () -> interop().isMemberReadable(receiver, key));
    }

    /** Throws PolyglotException, caused by UnknownIdentifierException, for a member that is not there. */
    public Value getMember(String key) {
        return enter(context, () -> new Value(context, interop().readMember(receiver, key)));
    }

    public Set<String> getMemberKeys() {
        return enter(context, () -> {
            Object keys = interop().getMembers(receiver, false);
            InteropLibrary keysInterop = InteropLibrary.getUncached(keys);
            Set<String> names = new LinkedHashSet<>();
            for (long i = 0; i < keysInterop.getArraySize(keys); i++) {
                names.add((String) keysInterop.readArrayElement(keys, i));
            }
            return names;
        });
    }

    public Value execute(Object... arguments) {
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            values[i] = arguments[i] instanceof Value value ? value.receiver : arguments[i];
        }
        return enter(context, () -> new Value(context, interop().execute(receiver, values)));
    }

    /** Throws ClassCastException where the value is not a number. */
    public long asLong() {
        return ((Number) receiver).longValue();
    }

    /** A host value as it prints; a guest object as its class's simple name. */
    @Override
    public String toString() {
        return receiver instanceof TruffleObject ? receiver.getClass().getSimpleName() : String.valueOf(receiver);
    }
}
