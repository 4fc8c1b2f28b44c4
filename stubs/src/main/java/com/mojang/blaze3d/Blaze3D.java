// Stand-in for Blaze3D's platform helpers, for compiling and running the mod without the game.
package com.mojang.blaze3d;

import java.nio.file.Path;

public class Blaze3D {
    /** There is no desktop to show the folder on this host: the request is printed. */
    public static void openPath(Path path) {
        System.out.println("[host] open folder " + path.toAbsolutePath());
    }
}
