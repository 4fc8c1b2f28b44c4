package me.dortetia.talkingvillagers.platform.services;

import java.nio.file.Path;

/**
 * Provides methods to query loader/environment specifics.
 */
public interface PlatformHelper {

    /**
     * Gets the name of the mod loader.
     *
     * @return the name of the mod loader.
     */
    String getPlatformName();

    /**
     * Check if a mod is loaded.
     *
     * @param modId the mod id to check.
     * @return {@code true} if the mod is loaded, {@code false} otherwise.
     */
    boolean isModLoaded(String modId);

    /**
     * Check if the game is running in a development environment.
     *
     * @return {@code true} if in a development environment, {@code false} otherwise.
     */
    boolean isDevelopmentEnvironment();

    /**
     * Gets the game directory.
     *
     * @return the game directory.
     */
    Path getGameDir();

    /**
     * Gets the mod version string from mod metadata.
     *
     * @return the mod version.
     */
    String getModVersion();

    /**
     * Gets the name of the environment type as a string.
     *
     * @return The name of the environment type.
     */
    default String getEnvironmentName() {
        // Derived only from isDevelopmentEnvironment, so implementations need not override it;
        // these two strings are the only results.
        return isDevelopmentEnvironment() ? "development" : "production";
    }
}
