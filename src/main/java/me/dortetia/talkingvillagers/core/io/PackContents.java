package me.dortetia.talkingvillagers.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * The files of a pack, named by their '/'-separated path inside it, like
 * "sounds/farmer/hello_1.ogg".
 */
public interface PackContents {

    /** Every file in the pack. Directories are not listed. */
    Set<String> files();

    /** The size in bytes, or -1 for a name that is not in {@link #files()}. */
    long size(String path);

    /** Opens a file for reading. A name that is not in {@link #files()} throws. */
    InputStream open(String path) throws IOException;

    default boolean exists(String path) {
        // Names are matched exactly, so "Sounds/a.ogg" does not find "sounds/a.ogg".
        return files().contains(path);
    }
}
