// Stand-in game start: does the host's part for the mods on the class path, with the stand-in of
// Minecraft and Fabric in stubs/. It loads every fabric.mod.json, calls the "main" and then the
// "client" entrypoints, starts a server in --gameDir (default run), ticks the server and then the
// client 20 times a second, lets the local player (--username, default Steve) join, and carries out
// the lines typed on standard input on the tick thread, between ticks (README lists them).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1656;
import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class GameStart {
    private static final ScheduledExecutorService TICK_THREAD = Executors.newSingleThreadScheduledExecutor();
    private static final class_3218 OVERWORLD = new class_3218("overworld");
    private static final class_3218 NETHER = new class_3218("the_nether");
    private static final Map<String, class_3222> players = new HashMap<>();
    private static final class_310 client = new class_310();
    private static MinecraftServer server;
    private static String localName = "Steve";
    private static class_3222 current;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            } else if (args[i].equals("--username")) {
                localName = args[i + 1];
            }
        }
        FabricLoader.getInstance().setGameDir(gameDir);

        ClassLoader loader = GameStart.class.getClassLoader();
        List<URL> modFiles = Collections.list(loader.getResources("fabric.mod.json"));
        for (URL modFile : modFiles) {
            for (String name : entrypoints(modFile, "main")) {
                ((ModInitializer) loader.loadClass(name).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        for (URL modFile : modFiles) {
            for (String name : entrypoints(modFile, "client")) {
                ((ClientModInitializer) loader.loadClass(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }

        server = new MinecraftServer(gameDir.toAbsolutePath().resolve("world"));
        onTickThread(() -> {
            // Fabric fires SERVER_STARTING before SERVER_STARTED and registers commands as the
            // server is built; here the commands are registered and only SERVER_STARTED fires, on
            // the tick thread.
            CommandRegistrationCallback.EVENT.invoker().register(server.dispatcher, new class_7157(), class_2170.class_5364.INTEGRATED);
            ServerLifecycleEvents.SERVER_STARTED.invoker().accept(server);
            join(localName);
        });
        TICK_THREAD.scheduleAtFixedRate(GameStart::tick, 50, 50, TimeUnit.MILLISECONDS);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("wait")) {
                    Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                } else if (!words[0].isEmpty()) {
                    String typed = line.trim();
                    onTickThread(() -> carryOut(typed, words));
                }
            } catch (ExecutionException exception) {
                System.out.println("Could not carry out '" + line + "': " + exception.getCause());
            } catch (RuntimeException exception) {
                System.out.println("Could not carry out '" + line + "': " + exception);
            }
        }
        // Only SERVER_STOPPING fires here; Fabric's SERVER_STOPPED, which follows the stop, is
        // never fired.
        onTickThread(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().accept(server));
        TICK_THREAD.shutdown();
    }

    private static List<String> entrypoints(URL modFile, String kind) throws Exception {
        try (Reader reader = new InputStreamReader(modFile.openStream(), StandardCharsets.UTF_8)) {
            JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) {
                return List.of();
            }
            return entrypoints.getAsJsonArray(kind).asList().stream().map(JsonElement::getAsString).toList();
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void onTickThread(Task task) throws Exception {
        TICK_THREAD.submit(() -> {
            task.run();
            return null;
        }).get();
    }

    private static void tick() {
        try {
            // Of each player's own tick, only the countdown of timeUntilRegen is kept; Minecraft's
            // living-entity tick also moves the entity and updates much else.
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.field_6008 > 0) {
                    player.field_6008--;
                }
            }
            // Fabric's START_SERVER_TICK and START_CLIENT_TICK never fire here; only the two END
            // events run, the server's first.
            ServerTickEvents.END_SERVER_TICK.invoker().accept(server);
            ClientTickEvents.END_CLIENT_TICK.invoker().accept(client);
        } catch (RuntimeException exception) {
            exception.printStackTrace(System.out);
        }
    }

    private static void carryOut(String line, String[] words) {
        if (words[0].equals("join")) {
            join(words[1]);
        } else if (words[0].equals("op")) {
            player(words[1]).permissionLevel = 4;
        } else if (words[0].equals("key")) {
            if (!words[1].matches("[A-Za-z0-9]")) {
                throw new IllegalArgumentException("no such key: " + words[1]);
            }
            for (class_304 binding : KeyBindingHelper.KEY_BINDINGS) {
                if (binding.code == Character.toUpperCase(words[1].charAt(0))) {
                    binding.timesPressed++;
                }
            }
        } else if (current == null) {
            System.out.println("No player is playing: type join NAME first.");
        } else if (line.startsWith("/")) {
            current.networkHandler.executeCommand(line.substring(1));
        } else if (words[0].equals("leave")) {
            leave();
        } else if (words[0].equals("give")) {
            give(words[1], Integer.parseInt(words[2]));
        } else if (words[0].equals("click")) {
            boolean quick = words.length > 2 && words[2].equals("quick");
            current.field_7512.method_7593(Integer.parseInt(words[1]), 0, quick ? class_1713.field_7794 : class_1713.field_7790, current);
        } else if (words[0].equals("world")) {
            changeWorld();
        } else if (words[0].equals("status")) {
            status();
        } else {
            System.out.println("Unknown line: " + line);
        }
    }

    private static class_3222 player(String name) {
        return players.computeIfAbsent(name, ignored -> new class_3222(server, name));
    }

    private static void join(String name) {
        current = player(name);
        if (server.method_3760().method_14571().contains(current)) {
            return;
        }
        current.world = current.world == null ? OVERWORLD : current.world;
        current.networkHandler = new class_3244(current);
        server.method_3760().method_14571().add(current);
        if (name.equals(localName)) {
            client.field_1724 = new class_746(new class_634(current.networkHandler));
        }
        System.out.println(name + " joined the game");
        // Fabric fires ServerPlayConnectionEvents.INIT before JOIN; only JOIN fires here, and the
        // network handler is also passed as its packet sender.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(current.networkHandler, current.networkHandler, server);
    }

    private static void leave() {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(current.networkHandler, server);
        server.method_3760().method_14571().remove(current);
        String name = current.method_5477().getString();
        if (name.equals(localName)) {
            client.field_1724 = null;
        }
        System.out.println(name + " left the game");
        current = null;
    }

    /** Fills stacks of the same item first, then empty slots, 64 to a stack. */
    private static void give(String itemId, int count) {
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654(itemId));
        if (item == class_1802.field_8162) {
            throw new IllegalArgumentException("unknown item " + itemId);
        }
        class_1661 inventory = current.method_31548();
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < inventory.method_5439() && count > 0; slot++) {
                class_1799 stack = inventory.method_5438(slot);
                if (pass == 0 ? !stack.method_7960() && stack.method_31574(item) : stack.method_7960()) {
                    int held = stack.method_7960() ? 0 : stack.method_7947();
                    // Every item stacks to 64 here; in Minecraft each item has its own maximum,
                    // such as 16 for ender pearls.
                    int added = Math.min(64 - held, count);
                    inventory.method_5447(slot, new class_1799(item, held + added));
                    count -= added;
                }
            }
        }
        if (count > 0) {
            System.out.println("The inventory is full: " + count + " not given.");
        }
    }

    /** A move to another world leaves the player only the flight that its game mode grants. */
    private static void changeWorld() {
        class_3218 origin = current.world;
        current.world = origin == OVERWORLD ? NETHER : OVERWORLD;
        class_1656 abilities = current.method_31549();
        if (!current.method_7337() && !current.method_7325()) {
            abilities.field_7478 = false;
            abilities.field_7479 = false;
        }
        System.out.println(current.method_5477().getString() + " moved to " + current.world);
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(current, origin, current.world);
    }

    private static void status() {
        class_1656 abilities = current.method_31549();
        System.out.println("[status] " + current.method_5477().getString() + ": allowFlying=" + abilities.field_7478
                + " flying=" + abilities.field_7479 + " fallDistance=" + current.field_6017
                + " timeUntilRegen=" + current.field_6008);
        for (class_3213 bossBar : current.bossBars) {
            System.out.println("[status] boss bar: " + bossBar);
        }
        class_1661 inventory = current.method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (!inventory.method_5438(slot).method_7960()) {
                System.out.println("[status] slot " + slot + ": " + inventory.method_5438(slot));
            }
        }
        System.out.println("[status] screen: " + (current.screenTitle == null ? "inventory" : current.screenTitle));
    }
}
