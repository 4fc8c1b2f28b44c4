/*
 * Lists the regular files under a folder as pack contents, walking the tree once at construction,
 * so the listing is a fixed snapshot; size and open resolve those names against the same root.
 */
package me.dortetia.talkingvillagers.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/** {@link PackContents} backed by a folder's files. */
public final class DirectoryPackContents implements PackContents {

    private final Path root;
    private final Set<String> files;

    public DirectoryPackContents(Path root) throws IOException {
        this.root = root;
        Set<String> names = new LinkedHashSet<>();
        try (Stream<Path> paths = Files.walk(root)) {
            // Backslashes become slashes so Windows paths match pack paths, and sorting fixes the
            // order that the LinkedHashSet keeps.
            paths.filter(Files::isRegularFile).sorted().forEach(
                    file -> names.add(root.relativize(file).toString().replace('\\', '/')));
        }
        this.files = Collections.unmodifiableSet(names);
    }

    @Override
    public Set<String> files() {
        return files;
    }

    @Override
    public long size(String path) {
        try {
            // A missing entry gives -1 instead of throwing, while an I/O failure on a listed file
            // is rethrown unchecked.
            return exists(path) ? Files.size(root.resolve(path)) : -1L;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream open(String path) throws IOException {
        if (!exists(path)) {
            throw new IOException("No file " + path + " in " + root);
        }
        return Files.newInputStream(root.resolve(path));
    }
}
