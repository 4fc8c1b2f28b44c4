/*
 * Backs the shared PlatformHelper on Fabric, where Services finds it through ServiceLoader. Every
 * answer except the fixed loader name is read from the FabricLoader singleton at call time, so
 * nothing is cached here.
 */
package me.dortetia.talkingvillagers.platform;

import java.nio.file.Path;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.platform.services.PlatformHelper;

import net.fabricmc.loader.api.FabricLoader;

public class FabricPlatformHelper implements PlatformHelper {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public Path getGameDir() {
        // The directory the game runs in, as the loader reports it.
        return FabricLoader.getInstance().getGameDir();
    }

    /**
     * The friendly string is the version as written in the mod's metadata.
     */
    @Override
    public String getModVersion() {
        // This mod is always loaded while its own code runs, so its container is present.
        return FabricLoader.getInstance().getModContainer(TalkingVillagers.MOD_ID).orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
    }
}
