// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    // A Class registers its static @SubscribeEvent methods; an object registers every
    // @SubscribeEvent method of its class. Each method takes the one event type it listens to.
    void register(Object target);

    // Returns whether a listener canceled the event.
    boolean post(Event event);
}
