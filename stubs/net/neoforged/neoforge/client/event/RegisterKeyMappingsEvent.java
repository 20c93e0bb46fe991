/* Stand-in for NeoForge's RegisterKeyMappingsEvent: a registered mapping receives its key's presses. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping mapping) { KeyMapping.bind(mapping); }
}
