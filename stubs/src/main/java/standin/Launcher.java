// The host's start (Fabric Loader or FML, then the game's singleplayer world), standing in for them to run the mod.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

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
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3;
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
 * {@code --server <port>} runs a dedicated server on 127.0.0.1 instead, {@code --connect <port>} a
 * client that joins it; both tick 20 times a second, an empty line there waits 20 ticks, and the
 * server's console runs commands as the console.
 */
public final class Launcher {
    public final boolean fabric;
    /** Null in a client joined to a remote server. */
    public final MinecraftServer server;
    public final ServerLevel level;
    /** The local player; null on a dedicated server and in a client joined to a remote one. */
    public final ServerPlayer player;
    public final List<Entity> entities = new ArrayList<>();
    /** The mod's ModMenu entrypoints (Fabric) or its container (NeoForge), for the mod list. */
    public final List<Object> modList = new ArrayList<>();

    /** The loader that loaded the mod; the mod is loaded once per process, worlds may start again. */
    private static String loaded;
    private static final List<Object> MOD_LIST = new ArrayList<>();
    private ServerSocket serverSocket;

    /** A port for --server (a dedicated server) or for --connect (a client joining it), else singleplayer. */
    private Launcher(String loader, Path gameDir, int serverPort, int connectPort) throws Exception {
        fabric = loader.equals("fabric");
        Files.createDirectories(gameDir);
        if (loaded == null) {
            if (fabric) loadFabric(gameDir, serverPort > 0);
            else if (loader.equals("neoforge")) loadNeoForge(gameDir, serverPort > 0);
            else throw new IllegalArgumentException("--loader fabric|neoforge, not " + loader);
            loaded = loader;
        } else if (!loaded.equals(loader)) {
            throw new IllegalStateException("The mod was loaded by " + loaded);
        }
        modList.addAll(MOD_LIST);
        if (connectPort > 0) {
            server = null;
            level = null;
            player = null;
            connect(connectPort);
            return;
        }
        server = new MinecraftServer(gameDir);
        level = server.overworld();
        if (fabric) {
            CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), new CommandBuildContext() {},
                    serverPort > 0 ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        } else {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        }
        post(() -> ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server),
                new ServerStartingEvent(server));

        // The entities saved by the last run, else the speaking kinds near the spawn; then the local player logs
        // in (a dedicated server waits for clients).
        level.getAllEntities().forEach(entities::add);
        boolean fresh = entities.isEmpty();
        player = serverPort > 0 ? null : new ServerPlayer(level, "Player");
        List<EntityType<?>> kinds = List.of(EntityTypes.VILLAGER, EntityTypes.VILLAGER, EntityTypes.WANDERING_TRADER,
                EntityTypes.WITCH, EntityTypes.PILLAGER, EntityTypes.VINDICATOR, EntityTypes.EVOKER);
        for (int i = 0; fresh && i < kinds.size(); i++) {
            Entity entity = kinds.get(i).create(level);
            entity.setPos(3 + 2 * i, 64, 3);
            level.addFreshEntity(entity);
            entities.add(entity);
        }
        if (player == null) {
            listen(serverPort);
            return;
        }
        player.setPos(0, 64, 0);
        login(player, true);
        for (Entity entity : entities) startTracking(player, entity);
    }

    /** The player's client begins to see the entity: Fabric syncs its attachments, NeoForge posts the event. */
    private void startTracking(ServerPlayer watching, Entity entity) {
        post(() -> AttachmentRegistry.onStartTracking(entity, watching), new PlayerEvent.StartTracking(watching, entity));
    }

    /** Loads the mod on first use, then starts a world in the game folder and logs the player in. */
    public static Launcher start(String loader, Path gameDir) throws Exception {
        return new Launcher(loader, gameDir.toAbsolutePath(), 0, 0);
    }

    /** Loads the mod's common part on first use, starts a dedicated server and accepts clients on 127.0.0.1. */
    public static Launcher server(String loader, Path gameDir, int port) throws Exception {
        return new Launcher(loader, gameDir.toAbsolutePath(), port, 0);
    }

    /** Loads the mod on first use, and joins the server on 127.0.0.1 as Player. */
    public static Launcher connect(String loader, Path gameDir, int port) throws Exception {
        return new Launcher(loader, gameDir.toAbsolutePath(), 0, port);
    }

    /** A player joins; one without the mod registers no payload handlers on its side. */
    public void login(ServerPlayer joining, boolean withMod) {
        joining.connection = new ServerGamePacketListenerImpl(joining, withMod);
        server.getPlayerList().placeNewPlayer(joining);
        if (withMod) Minecraft.getInstance().joinWorld(level, joining);
        joined(joining);
    }

    private void joined(ServerPlayer joining) {
        System.out.println("[host] " + joining.getName().getString() + " joined the game");
        post(() -> ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(joining.connection, null, server),
                new PlayerEvent.PlayerLoggedInEvent(joining));
    }

    /** Runs a command line as the player, who is an operator (on a dedicated server: as the console). */
    public void command(String line) {
        command(line, 4);
    }

    /** Runs a command line as the player with the given permission level (0: not an operator). */
    public void command(String line, int permissionLevel) {
        server.getCommands().performPrefixedCommand(source(permissionLevel), line);
    }

    /** The player (on a dedicated server: the console) as the source of a command, at the given permission level. */
    public CommandSourceStack source(int permissionLevel) {
        return new CommandSourceStack(server, level, player == null ? new Vec3(0, 64, 0) : player.position(), player, permissionLevel);
    }

    /** Server ticks (each tells remote clients of the entities), then client ticks, as far as each runs here. */
    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            if (server != null) {
                server.tickServer();
                post(() -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server), new ServerTickEvent.Post(server));
                for (ServerPlayer watching : List.copyOf(server.getPlayerList().getPlayers())) {
                    for (Entity entity : watching.connection.track(level.getAllEntities())) startTracking(watching, entity);
                }
            }
            if (server == null || player != null) {
                Minecraft minecraft = Minecraft.getInstance();
                minecraft.tick();
                post(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft), new ClientTickEvent.Post());
            }
        }
    }

    public void stop() {
        if (server == null || player != null) {
            leave();
        }
        if (server == null) {
            System.out.println("[host] Disconnected");
            return;
        }
        for (ServerPlayer leaving : List.copyOf(server.getPlayerList().getPlayers())) {
            logout(leaving);
        }
        if (serverSocket != null) {
            close(serverSocket);
        }
        server.stopServer();
        post(() -> ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server), new ServerStoppedEvent());
        System.out.println("[host] Server stopped");
    }

    /** The client in this process leaves its world. */
    private void leave() {
        Minecraft minecraft = Minecraft.getInstance();
        post(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft),
                new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.disconnect();
    }

    private void logout(ServerPlayer leaving) {
        post(() -> ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(leaving.connection, server),
                new PlayerEvent.PlayerLoggedOutEvent(leaving));
        server.getPlayerList().remove(leaving);
        leaving.connection.disconnect();
    }

    /** A dedicated server accepts clients; each one's first frame is its hello, the rest go to its connection. */
    private void listen(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Connection connection = new Connection(serverSocket.accept());
                    ServerPlayer[] joined = new ServerPlayer[1];
                    connection.listen(frame -> server.execute(() -> {
                        if (joined[0] == null) joined[0] = loginRemote(connection, frame);
                        else joined[0].connection.handle(frame);
                    }), () -> server.execute(() -> {
                        if (joined[0] != null && server.getPlayerList().getPlayers().contains(joined[0])) {
                            System.out.println("[host] " + joined[0].getName().getString() + " left the game");
                            logout(joined[0]);
                        }
                    }));
                } catch (IOException e) {
                    // the server socket was closed
                }
            }
        }, "Server connections");
        accepting.setDaemon(true);
        accepting.start();
        System.out.println("[host] Dedicated server on 127.0.0.1:" + port);
    }

    /** The hello: the player's name and the payload types its client handles. */
    private ServerPlayer loginRemote(Connection connection, ByteBuf hello) {
        hello.readByte();
        ServerPlayer joining = new ServerPlayer(level, Connection.readString(hello));
        Set<String> channels = new HashSet<>();
        for (int i = hello.readInt(); i > 0; i--) channels.add(Connection.readString(hello));
        joining.setPos(0, 64, 0);
        joining.connection = new ServerGamePacketListenerImpl(joining, connection, channels);
        server.getPlayerList().placeNewPlayer(joining);
        joined(joining);
        return joining;
    }

    /** The client joins the dedicated server on 127.0.0.1: hello, then the server's frames run on the client thread. */
    private void connect(int port) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        Connection connection = Connection.connect(port);
        ServerData data = new ServerData();
        data.ip = "127.0.0.1:" + port;
        ClientPacketListener listener = new ClientPacketListener(connection, data);
        connection.listen(frame -> minecraft.execute(() -> listener.handle(frame)), () -> minecraft.execute(() -> {
            if (minecraft.getConnection() == listener) {
                System.out.println("[host] Lost the connection to the server");
                leave();
            }
        }));
        Set<String> channels = ServerGamePacketListenerImpl.TO_CLIENT.channels();
        connection.send('H', buf -> {
            Connection.writeString(buf, "Player");
            buf.writeInt(channels.size());
            channels.forEach(channel -> Connection.writeString(buf, channel));
        });
        System.out.println("[host] Connecting to " + data.ip);
    }

    private static void close(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void printSounds() {
        Minecraft.getInstance().getSoundManager().addListener((sound, set) -> System.out.println("[sound] "
                + (sound.getSound() == null ? sound.getIdentifier() : sound.getSound().getPath())
                + (set == null || set.getSubtitle() == null ? "" : " \"" + set.getSubtitle().getString() + "\"")
                + " volume " + sound.getVolume()));
    }

    /** Fires a Fabric event, or posts the NeoForge one on the game bus. */
    private void post(Runnable fabricEvent, net.neoforged.bus.api.Event neoForgeEvent) {
        if (!fabric) NeoForge.EVENT_BUS.post(neoForgeEvent);
        else if (fabricEvent != null) fabricEvent.run();
    }

    /** Fabric Loader: reads the entrypoints from fabric.mod.json and calls them. */
    private void loadFabric(Path gameDir, boolean dedicated) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        JsonObject mod = JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject();
        FabricLoader.getInstance().addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (Object entry : create(entrypoints, "main")) ((ModInitializer) entry).onInitialize();
        if (dedicated) return;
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
    private void loadNeoForge(Path gameDir, boolean dedicated) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        String toml = resource("META-INF/neoforge.mods.toml");
        String modId = tomlValue(toml, "modId");
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, tomlValue(toml, "version"));
        Dist dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        ModList.get().add(container);
        List<Class<?>> mods = new ArrayList<>();
        for (String className : classesOf(Path.of(Launcher.class.getClassLoader()
                .getResource("talkingvillagers.mixins.json").toURI()).getParent())) {
            Class<?> type = Class.forName(className);
            if (type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(modId)
                    && List.of(type.getAnnotation(Mod.class).dist()).contains(dist)) mods.add(type);
        }
        mods.sort((a, b) -> b.getAnnotation(Mod.class).dist().length - a.getAnnotation(Mod.class).dist().length);
        for (Class<?> type : mods) {
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = Stream.of(constructor.getParameterTypes()).map(parameter -> Map.of(
                    IEventBus.class, modBus, ModContainer.class, container, Dist.class, dist).get(parameter)).toArray();
            constructor.newInstance(args);
        }
        MOD_LIST.add(container);
        modBus.post(new RegisterPayloadHandlersEvent());
        if (!dedicated) printSounds();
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
        if (!(args.length == 3 || args.length == 5 && args[2].matches("--server|--connect")) || !args[0].equals("--loader")) {
            System.err.println("usage: Launcher --loader fabric|neoforge [--server <port> | --connect <port>] <game folder>");
            System.exit(2);
        }
        Launcher game = args.length == 3 ? start(args[1], Path.of(args[2])) : args[2].equals("--server")
                ? server(args[1], Path.of(args[4]), Integer.parseInt(args[3])) : connect(args[1], Path.of(args[4]), Integer.parseInt(args[3]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (args.length == 5) {
            game.run(console);
            game.stop();
            System.exit(0);
        }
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

    /** With server and client in two processes, each ticks 20 times a second; the console's lines run between ticks. */
    private void run(BufferedReader console) throws InterruptedException {
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = console.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException ignored) {
            }
            lines.add(Optional.empty());
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        int wait = 0;
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            for (Optional<String> line; wait == 0 && (line = lines.poll()) != null; ) {
                if (line.isEmpty()) return;
                if (line.get().isBlank()) wait = 20;
                else if (line.get().startsWith("/") && server != null) command(line.get());
                else if (line.get().startsWith(":") && server == null) ScreenConsole.run(this, line.get());
                else System.out.println("[host] a command starts with /, the server's console runs it; an empty line waits 20 ticks");
            }
            ticks(1);
            wait = Math.max(0, wait - 1);
            Thread.sleep(Math.max(0, (next + 50_000_000L - System.nanoTime()) / 1_000_000L));
        }
    }
}
