// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    // The host registers a Class: its static @SubscribeEvent methods listen, each to the one event
    // type it takes.
    void register(Object target);

    // Returns whether a listener canceled the event.
    boolean post(Event event);
}
