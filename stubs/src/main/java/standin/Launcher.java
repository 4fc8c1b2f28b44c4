// The host's start (Fabric Loader or FML, then the game's singleplayer world), standing in for them to run the mod.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Does what the loader and the game do when a player starts a singleplayer world:
 * {@code --loader fabric|neoforge <game folder>}. Console lines starting with {@code /} run as the
 * player's (operator) command, {@code 0/} to {@code 4/} before it runs it at that permission level, an
 * empty line runs 20 ticks, end of input stops the server.
 */
public final class Launcher {
    public final boolean fabric;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final List<Entity> entities = new ArrayList<>();
    /** The mod's ModMenu entrypoints (Fabric) or its container (NeoForge), for the mod list. */
    public final List<Object> modList = new ArrayList<>();

    /** The loader that loaded the mod; the mod is loaded once per process, worlds may start again. */
    private static String loaded;
    private static final List<Object> MOD_LIST = new ArrayList<>();

    private Launcher(String loader, Path gameDir) throws Exception {
        fabric = loader.equals("fabric");
        Files.createDirectories(gameDir);
        if (loaded == null) {
            if (fabric) loadFabric(gameDir);
            else if (loader.equals("neoforge")) loadNeoForge(gameDir);
            else throw new IllegalArgumentException("--loader fabric|neoforge, not " + loader);
            loaded = loader;
        } else if (!loaded.equals(loader)) {
            throw new IllegalStateException("The mod was loaded by " + loaded);
        }
        modList.addAll(MOD_LIST);
        server = new MinecraftServer(gameDir);
        level = server.overworld();
        if (fabric) {
            CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                    new CommandBuildContext() {}, Commands.CommandSelection.INTEGRATED);
        } else {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        }
        post(() -> ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server),
                new ServerStartingEvent(server));

        // The entities saved by the last run, else the speaking kinds near the spawn; then the local player logs in.
        level.getAllEntities().forEach(entities::add);
        boolean fresh = entities.isEmpty();
        player = new ServerPlayer(level, "Player");
        player.setPos(0, 64, 0);
        List<EntityType<?>> kinds = List.of(EntityTypes.VILLAGER, EntityTypes.VILLAGER, EntityTypes.WANDERING_TRADER,
                EntityTypes.WITCH, EntityTypes.PILLAGER, EntityTypes.VINDICATOR, EntityTypes.EVOKER);
        for (int i = 0; fresh && i < kinds.size(); i++) {
            Entity entity = kinds.get(i).create(level);
            entity.setPos(3 + 2 * i, 64, 3);
            level.addFreshEntity(entity);
            entities.add(entity);
        }
        login(player, true);
        for (Entity entity : entities) {
            post(() -> AttachmentRegistry.onStartTracking(entity, player), new PlayerEvent.StartTracking(player, entity));
        }
    }

    /** Loads the mod on first use, then starts a world in the game folder and logs the player in. */
    public static Launcher start(String loader, Path gameDir) throws Exception {
        return new Launcher(loader, gameDir.toAbsolutePath());
    }

    /** A player joins; one without the mod registers no payload handlers on its side. */
    public void login(ServerPlayer joining, boolean withMod) {
        joining.connection = new ServerGamePacketListenerImpl(joining, withMod);
        server.getPlayerList().placeNewPlayer(joining);
        if (withMod) Minecraft.getInstance().joinWorld(level, joining);
        System.out.println("[host] " + joining.getName().getString() + " joined the game");
        post(() -> ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(joining.connection, null, server),
                new PlayerEvent.PlayerLoggedInEvent(joining));
    }

    /** Runs a command line as the player, who is an operator. */
    public void command(String line) {
        command(line, 4);
    }

    /** Runs a command line as the player with the given permission level (0: not an operator). */
    public void command(String line, int permissionLevel) {
        server.getCommands().performPrefixedCommand(
                new CommandSourceStack(server, level, player.position(), player, permissionLevel), line);
    }

    public void ticks(int count) {
        Minecraft minecraft = Minecraft.getInstance();
        for (int i = 0; i < count; i++) {
            server.tickServer();
            post(() -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server), new ServerTickEvent.Post(server));
            minecraft.tick();
            post(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft), new ClientTickEvent.Post());
        }
    }

    public void stop() {
        Minecraft minecraft = Minecraft.getInstance();
        post(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft),
                new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.disconnect();
        for (ServerPlayer leaving : List.copyOf(server.getPlayerList().getPlayers())) {
            post(() -> ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(leaving.connection, server),
                    new PlayerEvent.PlayerLoggedOutEvent(leaving));
            server.getPlayerList().remove(leaving);
        }
        server.stopServer();
        post(() -> ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server), new ServerStoppedEvent());
        System.out.println("[host] Server stopped");
    }

    private static void printSounds() {
        Minecraft.getInstance().getSoundManager().addListener((sound, set) -> System.out.println("[sound] "
                + (sound.getSound() == null ? sound.getIdentifier() : sound.getSound().getPath())
                + (set == null || set.getSubtitle() == null ? "" : " \"" + set.getSubtitle().getString() + "\"")));
    }

    /** Fires a Fabric event, or posts the NeoForge one on the game bus. */
    private void post(Runnable fabricEvent, net.neoforged.bus.api.Event neoForgeEvent) {
        if (!fabric) NeoForge.EVENT_BUS.post(neoForgeEvent);
        else if (fabricEvent != null) fabricEvent.run();
    }

    /** Fabric Loader: reads the entrypoints from fabric.mod.json and calls them. */
    private void loadFabric(Path gameDir) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        JsonObject mod = JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject();
        FabricLoader.getInstance().addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (Object entry : create(entrypoints, "main")) ((ModInitializer) entry).onInitialize();
        for (Object entry : create(entrypoints, "client")) ((ClientModInitializer) entry).onInitializeClient();
        MOD_LIST.addAll(create(entrypoints, "modmenu"));
        printSounds();
    }

    private static List<Object> create(JsonObject entrypoints, String name) throws Exception {
        List<Object> created = new ArrayList<>();
        if (entrypoints.has(name)) {
            for (JsonElement className : entrypoints.getAsJsonArray(name)) {
                created.add(Class.forName(className.getAsString()).getConstructor().newInstance());
            }
        }
        return created;
    }

    /** FML: constructs the mod's @Mod classes (common, then client) with the mod bus and its container. */
    private void loadNeoForge(Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        String toml = resource("META-INF/neoforge.mods.toml");
        String modId = tomlValue(toml, "modId");
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, tomlValue(toml, "version"), modBus);
        ModList.get().add(container);
        List<Class<?>> mods = new ArrayList<>();
        for (String className : classesOf(Path.of(Launcher.class.getClassLoader()
                .getResource("talkingvillagers.mixins.json").toURI()).getParent())) {
            Class<?> type = Class.forName(className);
            if (type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(modId)) mods.add(type);
        }
        mods.sort((a, b) -> a.getAnnotation(Mod.class).dist().length - b.getAnnotation(Mod.class).dist().length);
        for (Class<?> type : mods) {
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = Stream.of(constructor.getParameterTypes()).map(parameter -> Map.of(
                    IEventBus.class, modBus, ModContainer.class, container, Dist.class, Dist.CLIENT).get(parameter)).toArray();
            constructor.newInstance(args);
        }
        MOD_LIST.add(container);
        modBus.post(new RegisterPayloadHandlersEvent());
        printSounds();
    }

    /** The class names under a class folder whose bytes name the @Mod annotation (mixins are never loaded). */
    private static List<String> classesOf(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(file -> file.toString().endsWith(".class") && names(file, "Lnet/neoforged/fml/common/Mod;"))
                    .map(file -> root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", ""))
                    .toList();
        }
    }

    private static boolean names(Path file, String text) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    private static String tomlValue(String toml, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!matcher.find()) throw new IllegalStateException("neoforge.mods.toml has no " + key);
        return matcher.group(1);
    }

    private static String resource(String name) throws IOException {
        URL url = Launcher.class.getClassLoader().getResource(name);
        if (url == null) throw new IllegalStateException(name + " is not on the class path");
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || !args[0].equals("--loader")) {
            System.err.println("usage: Launcher --loader fabric|neoforge <game folder>");
            System.exit(2);
        }
        Launcher game = start(args[1], Path.of(args[2]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.isBlank()) game.ticks(20);
            else if (line.startsWith("/")) game.command(line);
            else if (line.matches("[0-4]/.*")) game.command(line.substring(1), line.charAt(0) - '0');
            else if (line.startsWith(":")) ScreenConsole.run(game, line);
            else System.out.println("[host] a command starts with /, an empty line runs 20 ticks");
        }
        game.stop();
        System.exit(0);
    }
}
