/*
 * Keeps the current server and client configs in static fields and syncs them with two JSON files
 * in the game directory's config folder. load and loadClient read a file and then write it
 * straight back; setServer and setClient swap in a new record and save it. Server changes also
 * reinstall the voicepack enable filter and reload packs when the disabled-pack list differs. Read
 * and write failures are logged and never thrown; a failed read leaves the defaults in use.
 */
package me.dortetia.talkingvillagers.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;

/**
 * Server config ({@code config/talkingvillagers-server.json}) and client
 * preferences ({@code config/talkingvillagers-client.json}), stored as JSON
 * through their codecs. Missing or unreadable files fall back to the defaults,
 * and each load writes the file back.
 */
public final class Configs {

    private static final Path DIRECTORY =
            Services.PLATFORM.getGameDir().resolve("config");
    private static final Path SERVER_FILE = DIRECTORY.resolve("talkingvillagers-server.json");
    private static final Path CLIENT_FILE = DIRECTORY.resolve("talkingvillagers-client.json");

    /**
     * Volatile so other threads see the latest record; since records are immutable, each read
     * yields a consistent snapshot.
     */
    private static volatile ServerConfig server = ServerConfig.DEFAULT;
    private static volatile ClientConfig client = ClientConfig.DEFAULT;

    private Configs() {}

    public static ServerConfig server() { return server; }

    public static ClientConfig client() { return client; }

    public static Path serverFile() { return SERVER_FILE; }

    public static void load() {
        server = read(SERVER_FILE, ServerConfig.CODEC, ServerConfig.DEFAULT);
        // Writing back right after reading fills in absent keys, e.g. a file holding only
        // "femaleChance" is rewritten with every other key at its default.
        write(SERVER_FILE, ServerConfig.CODEC, server);
        applyPackFilter();
    }

    public static void loadClient() {
        client = read(CLIENT_FILE, ClientConfig.CODEC, ClientConfig.DEFAULT);
        write(CLIENT_FILE, ClientConfig.CODEC, client);
    }

    public static void setServer(ServerConfig config) {
        // Compared before the assignment so the old list is still available; List.equals depends
        // on order, so reordering the same ids also triggers a reload.
        boolean packsChanged = !config.disabledPacks().equals(server.disabledPacks());
        server = config;
        write(SERVER_FILE, ServerConfig.CODEC, config);
        // The filter is installed before Voicepacks.reload so that the reload already sees the new
        // enabled set.
        applyPackFilter();
        if (packsChanged) Voicepacks.reload();
    }

    public static void setClient(ClientConfig config) {
        client = config;
        write(CLIENT_FILE, ClientConfig.CODEC, config);
    }

    private static void applyPackFilter() {
        // The lambda reads the static field on each call rather than capturing one config, so it
        // always checks the current disabled-pack list.
        Voicepacks.repository().setEnabled(id -> server.isPackEnabled(id));
    }

    private static <T> T read(Path file, Codec<T> codec, T defaults) {
        if (!Files.exists(file)) return defaults;
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file));
            // resultOrPartial logs any decode error and keeps a partial result if the codec
            // produced one; only a missing result falls back to defaults. Malformed JSON throws a
            // runtime exception, which the catch below handles.
            return codec.parse(JsonOps.INSTANCE, json)
                    .resultOrPartial(error -> TalkingVillagers.LOG.warn("Problem in {}: {}", file, error))
                    .orElse(defaults);
        } catch (IOException | RuntimeException e) {
            TalkingVillagers.LOG.error("Cannot read {}, using defaults", file, e);
            return defaults;
        }
    }

    private static <T> void write(Path file, Codec<T> codec, T config) {
        try {
            // Creates the config folder on first run. If encoding or writing fails, the error is
            // logged and the in-memory config stays as set.
            Files.createDirectories(file.getParent());
            JsonElement json = codec.encodeStart(JsonOps.INSTANCE, config).getOrThrow();
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (IOException | RuntimeException e) {
            TalkingVillagers.LOG.error("Cannot write {}", file, e);
        }
    }
}
