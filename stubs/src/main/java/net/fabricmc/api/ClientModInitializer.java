// Stand-in for Fabric Loader's ClientModInitializer (the "client" entrypoint), for running the mod without the game.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
