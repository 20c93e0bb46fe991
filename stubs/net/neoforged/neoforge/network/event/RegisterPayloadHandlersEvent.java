/* Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted on a mod bus, fills that side's channels. */
package net.neoforged.neoforge.network.event;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final Map<ResourceLocation, PayloadRegistrar.Channel> channels;

    public RegisterPayloadHandlersEvent(Map<ResourceLocation, PayloadRegistrar.Channel> channels) { this.channels = channels; }

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version, channels); }
}
