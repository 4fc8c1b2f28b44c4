package me.dortetia.talkingvillagers.core.language;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Marker points that override a village's language inside their radius. Starts empty.
 */
public final class LanguageAnchors {
    public record Anchor(int x, int y, int z, String language) {
        long distanceSqr(int px, int py, int pz) {
            // Products are taken in long, so a difference of 100000 squares to 10^10 without int
            // overflow.
            long dx = x - px, dy = y - py, dz = z - pz;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Insertion order matters because find keeps the earliest anchor on ties.
     */
    private final List<Anchor> anchors = new ArrayList<>();

    public LanguageAnchors() {}

    public LanguageAnchors(List<Anchor> anchors) {
        this.anchors.addAll(anchors);
    }

    public List<Anchor> anchors() {
        return List.copyOf(anchors);
    }

    /** The closest anchor within {@code radius} blocks, if any. */
    public Optional<Anchor> find(int x, int y, int z, int radius) {
        // Cast before multiplying so a large radius squares in long. Radius 64 admits squared
        // distances up to 4096, boundary included.
        long radiusSqr = (long) radius * radius;
        Anchor best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Anchor anchor : anchors) {
            long distance = anchor.distanceSqr(x, y, z);
            // Strict less-than keeps the earlier anchor when two are equally close.
            if (distance <= radiusSqr && distance < bestDistance) {
                best = anchor;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    public Anchor add(int x, int y, int z, String language) {
        Anchor anchor = new Anchor(x, y, z, language);
        anchors.add(anchor);
        return anchor;
    }

    /**
     * Set the language of all anchors within {@code radius} of (x,y,z); if none exist, place a new
     * one at the position. Returns the number of anchors changed or placed.
     */
    public int setLanguage(int x, int y, int z, int radius, String language) {
        long radiusSqr = (long) radius * radius;
        int changed = 0;
        // Records are immutable, so each match is replaced in place by a new Anchor with the same
        // position.
        for (int i = 0; i < anchors.size(); i++) {
            Anchor anchor = anchors.get(i);
            if (anchor.distanceSqr(x, y, z) <= radiusSqr) {
                anchors.set(i, new Anchor(anchor.x(), anchor.y(), anchor.z(), language));
                changed++;
            }
        }
        // Nothing in range, so one new anchor is placed and counted as 1.
        if (changed == 0) {
            add(x, y, z, language);
            changed = 1;
        }
        return changed;
    }
}
