/*
 * Stand-in for Fabric API's Event: collects listeners, which the stand-in server calls.
 */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every listener, in the order they were registered. */
    public void invoke(Consumer<T> call) {
        listeners.forEach(call);
    }
}
