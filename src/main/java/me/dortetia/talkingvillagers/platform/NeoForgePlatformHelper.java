/*
 * Backs the shared PlatformHelper on NeoForge, where Services finds it through ServiceLoader.
 * Every answer except the fixed loader name is read at call time from ModList, FMLEnvironment or
 * FMLPaths, so nothing is cached here.
 */
package me.dortetia.talkingvillagers.platform;

import java.nio.file.Path;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.platform.services.PlatformHelper;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

public class NeoForgePlatformHelper implements PlatformHelper {

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Any environment that is not a production one counts as development.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public Path getGameDir() {
        // GAMEDIR is resolved by the loader, so get only returns it.
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public String getModVersion() {
        // This mod is always loaded while its own code runs, so its container is present.
        return ModList.get().getModContainerById(TalkingVillagers.MOD_ID).orElseThrow()
                .getModInfo().getVersion().toString();
    }
}
