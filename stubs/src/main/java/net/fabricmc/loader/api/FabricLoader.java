// Stand-in for Fabric Loader's FabricLoader: game folder and loaded mods, filled in by the launcher.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Version;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new HashMap<>();
    private Path gameDir = Path.of(".");

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    /** The launcher plays a released game, not a development one. */
    public boolean isDevelopmentEnvironment() {
        return false;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Host side: the launcher sets the game folder. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Host side: the launcher adds each mod it read from a fabric.mod.json. */
    public void addMod(String id, String version) {
        Version parsed = () -> version;
        ModMetadata metadata = () -> parsed;
        mods.put(id, () -> metadata);
    }
}
