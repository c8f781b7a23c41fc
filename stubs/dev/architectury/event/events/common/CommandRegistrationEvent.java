// Stand-in for Architectury's dev.architectury.event.events.common.CommandRegistrationEvent.
// MinecraftServer.registerCommands() calls EVENT.invoker() each time it builds its commands; the
// registry and selection arguments are not modelled and may be null.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;
import dev.architectury.event.Event;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.commands.CommandSourceStack;

@FunctionalInterface
public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = new Event<>() {
        private final List<CommandRegistrationEvent> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void register(CommandRegistrationEvent listener) {
            listeners.add(listener);
        }

        @Override
        public CommandRegistrationEvent invoker() {
            return (dispatcher, registry, selection) -> {
                for (CommandRegistrationEvent listener : listeners) {
                    listener.register(dispatcher, registry, selection);
                }
            };
        }
    };

    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registry, Object selection);
}
