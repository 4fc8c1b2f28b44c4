package me.dortetia.talkingvillagers.core.pack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.io.PackReader;
import me.dortetia.talkingvillagers.core.io.ZipPackContents;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.core.util.SafeFiles;

/**
 * The pack directory: maintains the scan state, installs packs and prunes the cache.
 *
 * <p>The ``.server-cache/`` sub-directory contains the cache. Cache entries are indexed for
 * serving by hash, but their voices are not activated.
 */
public final class PackRepository {
    public static final String CACHE_DIRECTORY = ".server-cache";
    public static final String PART_EXTENSION = ".part";
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, the default limit for one file read.
     */
    public static final int MAX_FILE_BYTES = 16 * 1024 * 1024;

    private record CachedRead(long size, long modified, LoadedPack pack) {}

    private final Path directory;

    /**
     * Volatile so a reference written on one thread is seen by readers on others without locking.
     */
    private volatile Predicate<String> enabled = id -> true;
    private volatile PackIndex index = PackIndex.EMPTY;
    /**
     * Touched only from reload's call chain, which holds the instance lock.
     */
    private final Map<Path, CachedRead> reads = new HashMap<>();

    public PackRepository(Path directory) {
        this.directory = directory;
    }

    public Path directory() {
        return directory;
    }

    public Path cacheDirectory() {
        return directory.resolve(CACHE_DIRECTORY);
    }

    public PackIndex index() {
        return index;
    }

    /**
     * Update active pack selection. Takes effect on next {@link #reload()}.
     */
    public void setEnabled(Predicate<String> enabled) {
        this.enabled = enabled;
    }

    /**
     * Re-read the pack directory and its cache subdirectory and create a new index. Files that
     * are unchanged since the last read are not read again; other files and subdirectories are
     * ignored.
     */
    public synchronized PackIndex reload() throws IOException {
        // Created if absent, so listing does not fail on the first start.
        Files.createDirectories(directory);
        // A fresh map replaces reads wholesale, so files no longer present drop out.
        Map<Path, CachedRead> seen = new HashMap<>();
        List<LoadedPack> packs = readAll(directory, seen);
        // The cache directory is optional; without it no cached packs are indexed.
        List<LoadedPack> cached = Files.isDirectory(cacheDirectory())
                ? readAll(cacheDirectory(), seen)
                : List.of();
        reads.clear();
        reads.putAll(seen);

        var newIndex = PackIndex.build(packs, cached, enabled);
        // The index is published only after a complete build, so readers see the old or the new
        // one, never a partial one.
        index = newIndex;
        return newIndex;
    }

    private List<LoadedPack> readAll(Path folder, Map<Path, CachedRead> seen) throws IOException {
        List<LoadedPack> packs = new ArrayList<>();
        try (var files = Files.list(folder)) {
            // Sorted so the read order is the same on every platform.
            for (Path file : files.sorted().toList()) {
                // Only regular files with the pack extension are read. Subdirectories, including
                // the cache, and .part files are skipped.
                if (!Files.isRegularFile(file) || !file.getFileName().toString().endsWith(VoicePack.FILE_EXTENSION)) continue;
                CachedRead read = read(file);
                // Every read is recorded whatever its outcome, so an unchanged file is not read
                // again.
                seen.put(file, read);
                packs.add(read.pack());
            }
        }
        return packs;
    }

    private CachedRead read(Path file) {
        long size;
        long modified;
        try {
            size = Files.size(file);
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException ignored) {
            // Without size and time the read cannot be reused; let the reader report the file.
            return new CachedRead(-1, -1, PackReader.read(file));
        }
        CachedRead earlier = reads.get(file);
        // Reuse needs both size and millisecond modification time unchanged. An entry stored with
        // -1 never matches a real size.
        if (earlier != null && earlier.size() == size && earlier.modified() == modified) return earlier;
        return new CachedRead(size, modified, PackReader.read(file));
    }

    /**
     * Copies a cache entry into the pack directory as a regular pack. The cache entry itself
     * remains in place.
     */
    public Path installCached(LoadedPack cached) throws IOException {
        VoicePack pack = cached.pack()
                .orElseThrow(() -> new IOException("Broken pack " + cached.source()));
        // Absolute and normalized so the parent check below compares like with like.
        Path folder = directory.toAbsolutePath().normalize();
        // Named "<id>-<version>.voicepack". Normalizing resolves any ".." in id or version before
        // the check.
        Path target = folder.resolve(pack.id() + "-" + pack.version() + VoicePack.FILE_EXTENSION).normalize();
        // The install name must stay inside the pack directory.
        if (!folder.equals(target.getParent())) {
            throw new IOException("Invalid file name for pack " + pack.id() + " " + pack.version());
        }
        target = SafeFiles.freeName(target);
        SafeFiles.copyAtomically(cached.source(), target);
        return target;
    }

    /** Touches the given cache files, so that cache pruning will not delete them first. */
    public void markCachedUsed(Set<String> sha256s) {
        // One timestamp for all files, taken from the wall clock.
        FileTime now = FileTime.fromMillis(System.currentTimeMillis());
        for (String sha256 : sha256s) {
            // Only values passing isSha256 form a file name; others are skipped.
            if (!LoadedPack.isSha256(sha256)) continue;
            Path file = cacheDirectory().resolve(sha256 + VoicePack.FILE_EXTENSION);
            try {
                // Missing files are skipped and failures to touch are ignored, so marking is best
                // effort.
                if (Files.isRegularFile(file)) Files.setLastModifiedTime(file, now);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * LRU cache pruning: oldest files are deleted first until the total size is within budget.
     * Files in {@code keep} count towards the total but are never deleted.
     */
    public void pruneCache(long maxBytes, Set<String> keep) throws IOException {
        // No cache directory means nothing to prune.
        if (!Files.isDirectory(cacheDirectory())) return;
        record CachedFile(Path path, long size, long modified) {}
        List<CachedFile> files = new ArrayList<>();
        long total = 0;
        try (var stream = Files.list(cacheDirectory())) {
            for (Path file : stream.toList()) {
                String name = file.getFileName().toString();
                if (!name.endsWith(VoicePack.FILE_EXTENSION) || !Files.isRegularFile(file)) continue;
                try {
                    var cached = new CachedFile(file, Files.size(file), Files.getLastModifiedTime(file).toMillis());
                    // Kept files count toward the total though never deleted, so keep alone can
                    // hold the cache above budget.
                    total += cached.size();
                    // keep holds hashes, i.e. the file name minus ".voicepack".
                    if (!keep.contains(name.substring(0, name.length() - VoicePack.FILE_EXTENSION.length()))) {
                        files.add(cached);
                    }
                } catch (IOException ignored) {
                }
            }
        }
        // Oldest modification time first; markCachedUsed moves entries to the back.
        files.sort(Comparator.comparingLong(CachedFile::modified));
        for (var file : files) {
            // Stops once within budget; a total equal to maxBytes counts as within.
            if (total <= maxBytes) break;
            try {
                Files.deleteIfExists(file.path());
                // Subtracted only when deletion does not throw; files that failed to delete still
                // count.
                total -= file.size();
            } catch (IOException ignored) {
            }
        }
    }

    /** Removes leftovers from aborted transmissions from the cache. */
    public void deletePartFiles() throws IOException {
        if (!Files.isDirectory(cacheDirectory())) return;
        try (var stream = Files.list(cacheDirectory())) {
            // Matches any entry ending in .part, regular file or not.
            for (Path file : stream
                    .filter(file -> file.getFileName().toString().endsWith(PART_EXTENSION))
                    .toList()) {
                Files.deleteIfExists(file);
            }
        }
    }

    /**
     * Reads a single file from a pack from the index identified by its SHA-256 hash.
     *
     * @throws IOException if the pack or file does not exist or the file is too large.
     */
    public byte[] readFile(String sha256, String path) throws IOException {
        return readFile(sha256, path, MAX_FILE_BYTES);
    }

    public byte[] readFile(String sha256, String path, int maxBytes) throws IOException {
        // Only hashes in the current index are served: usable directory packs, enabled or not, and
        // usable cached packs.
        LoadedPack pack = index.byHash(sha256)
                .orElseThrow(() -> new IOException("No voicepack with hash " + sha256));
        // The entry stream and the archive both close after the read, in reverse order.
        try (var contents = new ZipPackContents(pack.source());
                var in = contents.open(path)) {
            return SafeFiles.readAtMost(in, maxBytes, path);
        }
    }
}
