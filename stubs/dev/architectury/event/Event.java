// Stand-in for Architectury's dev.architectury.event.Event: a list of listeners and an invoker that calls them all.
package dev.architectury.event;

public interface Event<T> {
    void register(T listener);

    T invoker();
}
