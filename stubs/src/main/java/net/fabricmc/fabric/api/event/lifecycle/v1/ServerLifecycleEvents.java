// Stand-in for Fabric API's ServerLifecycleEvents; the host invokes them when the server starts and stops.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only SERVER_STARTING and SERVER_STOPPED exist in this stub; Fabric API also has SERVER_STARTED
 * and SERVER_STOPPING.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(callbacks -> server ->
            callbacks.forEach(callback -> callback.onServerStarting(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(callbacks -> server ->
            callbacks.forEach(callback -> callback.onServerStopped(server)));

    private ServerLifecycleEvents() {}

    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
