package me.dortetia.talkingvillagers.core.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * {@link PackContents} backed by a zip file, such as a {@code .voicepack}. The archive stays open
 * until {@link #close()}, which also closes every stream opened from it.
 */
public final class ZipPackContents implements PackContents, Closeable {

    private final Path file;
    private final ZipFile zip;
    private final Set<String> files;

    /** Throws when the file cannot be read or is not a zip archive. */
    public ZipPackContents(Path file) throws IOException {
        this.file = file;
        this.zip = new ZipFile(file.toFile());
        Set<String> names = new LinkedHashSet<>();
        // Sorted like DirectoryPackContents, so the listing order does not depend on the order of
        // entries in the archive. Directory entries are left out.
        zip.stream().filter(entry -> !entry.isDirectory()).map(ZipEntry::getName).sorted().forEach(names::add);
        this.files = Collections.unmodifiableSet(names);
    }

    @Override
    public Set<String> files() {
        return files;
    }

    @Override
    public long size(String path) {
        // A name that fails exists gives -1, as does an entry whose size the archive does not
        // record.
        return exists(path) ? zip.getEntry(path).getSize() : -1L;
    }

    @Override
    public InputStream open(String path) throws IOException {
        if (!exists(path)) {
            throw new IOException("No file " + path + " in " + file);
        }
        return zip.getInputStream(zip.getEntry(path));
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
