// Stand-in for NeoForge's RegisterPayloadHandlersEvent, posted by the host on the mod bus.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** The version is not negotiated with anyone in this one process. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
