// Stand-in for Fabric Loader's ModInitializer (the "main" entrypoint), for running the mod without the game.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
