// Stand-in for FML's FMLPaths: the game folder, set by the launcher.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of(".");

    public Path get() {
        return path;
    }

    public static void loadAbsolutePaths(Path rootDir) {
        GAMEDIR.path = rootDir;
    }
}
