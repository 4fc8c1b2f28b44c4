package me.dortetia.talkingvillagers.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loading {@code icon.png} out of the packs. One texture per pack and <b>only</b> on demand
 * (the screens ask for <em>their</em> rows); textures are freed again when the icon
 * disappears with a reload.
 * <p>
 * Everything runs through checks: the size is capped before the bytes come into RAM, the PNG
 * header is checked before the decoder sees the file - and a failed load replaces the icon
 * with the Minecraft default icon once instead of failing again on every frame.
 */
public final class PackIcons {
    public static final Identifier DEFAULT = Identifier.withDefaultNamespace("textures/misc/unknown_pack.png");

    /** Icons above this size are decoded neither into RAM nor as a texture. */
    private static final int MAX_BYTES = 1024 * 1024;
    /** The largest accepted icon width and height. */
    private static final int MAX_SIZE = 1024;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', (byte) 0x1A, '\n'};

    // Client thread only (row building and texture registration) - a plain map suffices.
    private static final Map<String, Identifier> ICONS = new HashMap<>();

    private PackIcons() {}

    /**
     * The icon of the pack as a texture identifier - or {@link #DEFAULT} when it doesn't check
     * out. Only ever called on the client thread, results are cached until the packs reload.
     */
    public static Identifier get(LoadedPack pack) {
        // Packs without an icon never touch the cache.
        if (!pack.hasIcon()) return DEFAULT;
        // Keyed by content hash, so identical packs under different file names share one texture.
        // A DEFAULT result is cached too, so a broken icon is tried once per reload.
        return ICONS.computeIfAbsent(pack.sha256(), hash -> {
            try {
                // The byte cap goes to the read itself, so an oversized file never lands in
                // memory.
                byte[] png = Voicepacks.repository().readFile(hash, "icon.png", MAX_BYTES);
                checkHeader(png);
                NativeImage image = NativeImage.read(png);
                var id = TalkingVillagers.id("pack_icon/" + hash);
                Minecraft.getInstance().getTextureManager()
                        .register(id, new DynamicTexture(id::toString, image));
                return id;
            } catch (Exception e) {
                // Failed entries are dropped on the next reload, so a fixed version may be retried.
                TalkingVillagers.LOG.warn("Cannot load icon of {}: {}", pack.source().getFileName(), e.getMessage());
                return DEFAULT;
            }
        });
    }

    /** The signature must be right and the size at most 1024². */
    private static void checkHeader(byte[] png) throws IOException {
        // 24 bytes cover the signature (8), chunk length (4), the chunk type at offset 12 (4),
        // then width and height (4 each).
        if (png.length < 24 || !ByteBuffer.wrap(png, 0, 8).equals(ByteBuffer.wrap(PNG_SIGNATURE))
                || !new String(png, 12, 4, StandardCharsets.US_ASCII).equals("IHDR"))
            throw new IOException("not a PNG file");
        var header = ByteBuffer.wrap(png); // big-endian, like all PNG integers
        int width = header.getInt(16);
        int height = header.getInt(20);
        // Sizes of 2^31 and above read as negative here, so the <= 0 test also rejects them; the
        // message prints them unsigned.
        if (width <= 0 || height <= 0 || width > MAX_SIZE || height > MAX_SIZE)
            throw new IOException("icon is " + Integer.toUnsignedString(width) + "x"
                    + Integer.toUnsignedString(height) + ", at most " + MAX_SIZE + "x" + MAX_SIZE + " is allowed");
    }

    /**
     * Releases the textures of packs that are gone and forgets failed icons so they may be
     * retried. The work is posted to the client thread via {@code execute}.
     */
    public static void onPacksReloaded() {
        Minecraft minecraft = Minecraft.getInstance();
        // The removal is posted to the client thread so it never overlaps with get().
        minecraft.execute(() -> ICONS.entrySet().removeIf(entry -> {
            boolean failed = entry.getValue().equals(DEFAULT); // nothing was registered for this
            boolean gone = Voicepacks.index().byHash(entry.getKey()).isEmpty();
            // Only textures this class registered are released; DEFAULT is the game's own texture
            // and must stay.
            if (gone && !failed) minecraft.getTextureManager().release(entry.getValue());
            return failed || gone;
        }));
    }
}
