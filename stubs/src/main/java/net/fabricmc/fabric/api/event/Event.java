// Stand-in for the Fabric API's Event: listeners in registration order behind one invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.listeners = newArray(0);
        this.invoker = invokerFactory.apply(listeners);
    }

    @SuppressWarnings("unchecked")
    private T[] newArray(int size) {
        return (T[]) Array.newInstance(type, size);
    }

    /** Adds a listener; the invoker calls it after all earlier ones. */
    public synchronized void register(T listener) {
        if (listener == null) throw new NullPointerException("listener");
        T[] next = Arrays.copyOf(listeners, listeners.length + 1);
        next[listeners.length] = listener;
        listeners = next;
        invoker = invokerFactory.apply(listeners);
    }

    /** Calls every registered listener in order. */
    public T invoker() {
        return invoker;
    }
}
