// Stand-in for Blaze3D's platform helpers, for compiling and running the mod without the game.
package com.mojang.blaze3d;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Blaze3D {
    private static final Logger LOG = LoggerFactory.getLogger("Blaze3D");

    /** There is no desktop to show the folder on this host: the request is logged. */
    public static void openPath(Path path) {
        LOG.info("Open folder: {}", path.toAbsolutePath());
    }
}
