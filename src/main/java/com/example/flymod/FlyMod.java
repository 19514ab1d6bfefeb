/*
 * Gives players timed flight: each player gets a daily free allowance, and after it runs out
 * flight continues only by spending a configured item for each paid cycle. The /fly and /fly2
 * commands and a 27-slot button menu all lead into the same enableFlight, switchMode and
 * disableFlight helpers. Those helpers keep an in-memory RuntimeFlyState per player UUID alongside
 * a persistent PlayerFlyData record. Inside the end-of-tick handler, a once-per-second pass adds
 * wall-clock time to the free or paid total, sends warnings, charges items at cycle boundaries and
 * refreshes each flyer's bossBar. Config and message texts come from two JSON files in the loader
 * config directory. Player data lives in a JSON file whose path is only known once the server has
 * started, and daily counters are reset whenever a record's stored date differs from today's local
 * date.
 */
package com.example.flymod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1259;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1656;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_5218;
import net.minecraft.class_7157;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Only onInitialize is called by the loader. Every other member is static, so all players share
 * the same config, lang, dataStore and runtimeStates.
 */
public final class FlyMod implements ModInitializer {
    public static final String MOD_ID = "flymod";

    /**
     * One pretty-printing Gson instance reads and writes all three JSON files: config, messages
     * and player data.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long DEFAULT_FREE_MINUTES = 60L;
    /**
     * How long after a forced shutdown onServerTick keeps zeroing field_6017 and raising
     * field_6008 to at least 60; disableFlight sets this window only when grantGrace is true.
     */
    private static final long SHUTDOWN_GRACE_MILLIS = 3_000L;
    /**
     * Length of the countdown that starts when a paid cycle cannot be charged; updateBossBar also
     * uses it as the full span of the shutdown bar.
     */
    private static final long NO_COST_ITEM_SHUTDOWN_MILLIS = 20_000L;
    private static final long ONE_SECOND = 1_000L;
    /**
     * Remaining-time thresholds in seconds: 10, 5 and 1 minute. sendThresholdWarnings sends each
     * one at most once per scope key.
     */
    private static final int[] WARNING_SECONDS = {600, 300, 60};

    private static MinecraftServer server;
    /**
     * Stays null until SERVER_STARTED fires, and loadData and saveData do nothing while it is
     * null, so player data is neither read nor written before the server is up.
     */
    private static Path dataPath;
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("flymod.json");
    private static final Path LANG_PATH = FabricLoader.getInstance().getConfigDir().resolve("flymod-lang.json");

    /**
     * Built-in defaults that are used until loadConfig, loadLang and loadData replace them; each
     * loader also falls back to these classes when its file cannot be parsed.
     */
    private static FlyConfig config = new FlyConfig();
    private static FlyLang lang = new FlyLang();
    private static FlyDataStore dataStore = new FlyDataStore();

    /**
     * Not persisted. Entries are created on demand and never removed: disableFlight leaves a
     * disabled state behind, so paidCycleIndex and paidConfirmed survive a disconnect for as long
     * as the server process runs.
     */
    private static final Map<UUID, RuntimeFlyState> runtimeStates = new HashMap<>();
    /**
     * The date seen by the last resetIfDateChanged pass; the tick handler compares it with today()
     * to spot midnight.
     */
    private static LocalDate serverDate = LocalDate.now();
    private static int tickCounter = 0;

    @Override
    public void onInitialize() {
        // Config and messages load here because their paths come from the loader alone, while
        // player data has to wait for the started server to supply a directory.
        loadConfig();
        loadLang();

        ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> {
            server = startedServer;
            serverDate = today();
            // The data file sits under a directory that comes from the running server, which is
            // why dataPath is set here and not in a static initializer.
            dataPath = startedServer.method_27050(class_5218.field_24188).resolve("flymod_data.json");
            loadData();
            // The true flag forces a pass over every stored record even when the date has not
            // changed, because a freshly loaded file can hold records last reset on an earlier
            // day.
            resetIfDateChanged(true);
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(stoppingServer -> {
            // For each online player, the last slice of time is folded in without saving per
            // player, flight is switched off without a grace period, and the whole store is then
            // written once at the end.
            for (class_3222 player : stoppingServer.method_3760().method_14571()) {
                stopAccounting(player, false);
                disableFlight(player, false, false);
            }
            saveData();
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, joinedServer) -> onPlayerJoin(handler.field_14140));

        // stopAccounting saves the final slice first; disableFlight then runs with save off, and
        // its own call to stopAccounting adds only the few milliseconds since. Flight is therefore
        // always off when a player rejoins and has to be turned on again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, disconnectedServer) -> {
            stopAccounting(handler.field_14140, true);
            disableFlight(handler.field_14140, false, false);
        });

        // After a world change, a player whose state is enabled gets the flight abilities applied
        // again and field_6017 reset.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> restoreAfterDimensionChange(player));

        ServerTickEvents.END_SERVER_TICK.register(FlyMod::onServerTick);
        CommandRegistrationCallback.EVENT.register(FlyMod::registerCommands);
    }

    /**
     * Registers three roots: /fly (with a gui child), /fly2, and /flyadmin, which is gated by
     * method_9259(2). Brigadier's integer(1) arguments reject zero and negative values, so the
     * admin handlers only ever receive minutes and counts of 1 or more.
     */
    private static void registerCommands(
            CommandDispatcher<class_2168> dispatcher,
            class_7157 registryAccess,
            class_2170.class_5364 environment
    ) {
        dispatcher.register(class_2170.method_9247("fly")
                .executes(context -> toggleFly(context.getSource()))
                .then(class_2170.method_9247("gui")
                        .executes(context -> showGui(context.getSource()))));

        dispatcher.register(class_2170.method_9247("fly2")
                .executes(context -> confirmPaidFly(context.getSource())));

        dispatcher.register(class_2170.method_9247("flyadmin")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("setfree")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1))
                                        .executes(context -> adminSetFree(
                                                context.getSource(),
                                                class_2186.method_9315(context, "player"),
                                                IntegerArgumentType.getInteger(context, "minutes")
                                        )))))
                .then(class_2170.method_9247("setglobal")
                        .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1))
                                .executes(context -> adminSetGlobal(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "minutes")
                                ))))
                .then(class_2170.method_9247("setcost")
                        .then(class_2170.method_9244("itemId", StringArgumentType.word())
                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                                        .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1))
                                                .executes(context -> adminSetCost(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "itemId"),
                                                        IntegerArgumentType.getInteger(context, "count"),
                                                        IntegerArgumentType.getInteger(context, "minutes")
                                                ))))))
                .then(class_2170.method_9247("toggleannounce")
                        .executes(context -> adminToggleAnnounce(context.getSource())))
                .then(class_2170.method_9247("reload")
                        .executes(context -> adminReload(context.getSource()))));
    }

    /**
     * Returns 1 on success and 0 on refusal, for Brigadier. Active flight of either mode is
     * switched off with no grace period. Otherwise only free flight can start here, and only with
     * free time left; paid flight needs /fly2.
     */
    private static int toggleFly(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // Runs before anything is read, so a player whose record is from an earlier day sees the
        // fresh allowance instead of yesterday's usage.
        resetPlayerIfNeeded(player);
        RuntimeFlyState state = runtimeStates.get(player.method_5667());
        if (state != null && state.enabled) {
            disableFlight(player, true, false);
            send(player, lang.flyOff, class_124.field_1054);
            return 1;
        }

        PlayerFlyData data = getPlayerData(player);
        if (remainingFreeMillis(data) <= 0L) {
            send(player, lang.noFreeUseFly2, class_124.field_1061);
            return 0;
        }

        enableFlight(player, FlyMode.FREE);
        send(player, tr(lang.flyOnFree, "remaining", formatMillis(remainingFreeMillis(data))), class_124.field_1060);
        return 1;
    }

    /**
     * Three outcomes. Paid flight already on: report it. Free flight on with time left: only set
     * paidConfirmed, so accountFreeMode charges an item and carries on when the free time ends.
     * Otherwise (not flying, even with free time still left, or free flight at zero): charge one
     * unit at once through startPaidFlight.
     */
    private static int confirmPaidFly(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        resetPlayerIfNeeded(player);
        // computeIfAbsent guarantees a state object exists, so paidConfirmed can be set and
        // startPaidFlight can change that same instance.
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.method_5667(), ignored -> new RuntimeFlyState());
        PlayerFlyData data = getPlayerData(player);

        if (state.enabled && state.mode == FlyMode.PAID) {
            send(player, lang.alreadyPaid, class_124.field_1054);
            return 1;
        }

        if (state.enabled && state.mode == FlyMode.FREE && remainingFreeMillis(data) > 0L) {
            state.paidConfirmed = true;
            send(player, lang.paidConfirmed, class_124.field_1060);
            return 1;
        }

        // Example with the default config of 1 item per 30 minutes: a non-flying player holding 3
        // of the cost item loses 1, flight turns on in PAID mode, and a 30-minute cycle starts
        // from zero.
        if (!startPaidFlight(player, state)) {
            send(player, lang.noPaidStartItem, class_124.field_1061);
            return 0;
        }
        return 1;
    }

    private static int showGui(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        openFlyGui(player);
        return 1;
    }

    /**
     * Each call builds a new button inventory, and the factory ties the handler to that instance.
     * The same status lines are also printed to chat, so the numbers are visible while the menu is
     * open.
     */
    public static void openFlyGui(class_3222 player) {
        resetPlayerIfNeeded(player);
        class_1277 inventory = buildGuiInventory();
        class_2561 title = class_2561.method_43470("Fly 控制面板")
                .method_27695(class_124.field_1075, class_124.field_1067);

        class_747 factory = new class_747((syncId, playerInventory, playerEntity) ->
                new FlyGuiScreenHandler(syncId, playerInventory, inventory), title);
        player.method_17355(factory);
        sendStatusDashboard(player);
    }

    private static class_1277 buildGuiInventory() {
        // 27 slots make three rows of nine, matching the row count of 3 that FlyGuiScreenHandler
        // passes to its super constructor.
        class_1277 inventory = new class_1277(27);

        // The slot numbers 11, 13, 15, 19, 22 and 25 must match the cases in handleButtonClick; an
        // item moved to another slot would show up but do nothing when clicked.
        inventory.method_5447(11, namedStack(class_1802.field_8131,
                class_2561.method_43470("开启免费飞行").method_27695(class_124.field_1060, class_124.field_1067),
                class_2561.method_43470("点击开启或关闭免费飞行").method_27692(class_124.field_1080)));

        inventory.method_5447(13, namedStack(class_1802.field_8492,
                class_2561.method_43470("付费飞行").method_27695(class_124.field_1065, class_124.field_1067),
                class_2561.method_43470("点击启动 / 确认付费飞行").method_27692(class_124.field_1080)));

        inventory.method_5447(15, namedStack(class_1802.field_8264,
                class_2561.method_43470("关闭飞行").method_27695(class_124.field_1061, class_124.field_1067),
                class_2561.method_43470("点击关闭飞行").method_27692(class_124.field_1080)));

        inventory.method_5447(19, namedStack(class_1802.field_8407,
                class_2561.method_43470("查看剩余时间").method_27695(class_124.field_1075, class_124.field_1067),
                class_2561.method_43470("点击在聊天框显示剩余时间").method_27692(class_124.field_1080)));

        inventory.method_5447(22, namedStack(class_1802.field_8529,
                class_2561.method_43470("查看付费规则").method_27695(class_124.field_1076, class_124.field_1067),
                class_2561.method_43470("点击在聊天框显示付费物品规则").method_27692(class_124.field_1080)));

        inventory.method_5447(25, namedStack(class_1802.field_8077,
                class_2561.method_43470("关闭菜单").method_27695(class_124.field_1079, class_124.field_1067),
                class_2561.method_43470("点击关闭此菜单").method_27692(class_124.field_1080)));

        return inventory;
    }

    /**
     * The lore varargs become a List.of, which is immutable and throws on a null element, so every
     * lore argument must be non-null.
     */
    private static class_1799 namedStack(class_1792 item, class_2561 name, class_2561... lore) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, name);
        stack.method_57379(class_9334.field_49632, new class_9290(List.of(lore)));
        return stack;
    }

    /**
     * Differs from toggleFly: it turns off only free flight. During paid flight it either switches
     * to free mode when free time remains, or reports that free time is used up and leaves paid
     * flight running.
     */
    private static void guiToggleFreeFly(class_3222 player) {
        resetPlayerIfNeeded(player);
        RuntimeFlyState state = runtimeStates.get(player.method_5667());
        if (state != null && state.enabled && state.mode == FlyMode.FREE) {
            disableFlight(player, true, false);
            send(player, lang.flyOff, class_124.field_1054);
            return;
        }

        PlayerFlyData data = getPlayerData(player);
        if (remainingFreeMillis(data) <= 0L) {
            send(player, lang.noFreeUseFly2, class_124.field_1061);
            return;
        }
        enableFlight(player, FlyMode.FREE);
        send(player, tr(lang.flyOnFree, "remaining", formatMillis(remainingFreeMillis(data))), class_124.field_1060);
    }

    /**
     * Same three-way logic as confirmPaidFly, minus the Brigadier return code.
     */
    private static void guiStartPaidFly(class_3222 player) {
        resetPlayerIfNeeded(player);
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.method_5667(), ignored -> new RuntimeFlyState());
        PlayerFlyData data = getPlayerData(player);

        if (state.enabled && state.mode == FlyMode.PAID) {
            send(player, lang.alreadyPaid, class_124.field_1054);
            return;
        }

        if (state.enabled && state.mode == FlyMode.FREE && remainingFreeMillis(data) > 0L) {
            state.paidConfirmed = true;
            send(player, lang.paidConfirmed, class_124.field_1060);
            return;
        }

        if (!startPaidFlight(player, state)) {
            send(player, lang.noPaidStartItem, class_124.field_1061);
        }
    }

    /**
     * Uses get rather than computeIfAbsent and skips the daily reset check, so clicking this never
     * creates state or changes stored data for a player who is not flying.
     */
    private static void guiDisableFly(class_3222 player) {
        RuntimeFlyState state = runtimeStates.get(player.method_5667());
        if (state != null && state.enabled) {
            disableFlight(player, true, false);
            send(player, lang.flyOff, class_124.field_1054);
        } else {
            send(player, "当前没有处于飞行状态。", class_124.field_1080);
        }
    }

    private static void guiShowRemaining(class_3222 player) {
        sendStatusDashboard(player);
    }

    /**
     * costItemId is shown exactly as stored in config, in namespaced form such as
     * minecraft:diamond.
     */
    private static void guiShowPaidRules(class_3222 player) {
        send(player, "===== 付费飞行规则 =====", class_124.field_1076);
        send(player, tr(lang.statusCost,
                "count", config.costItemCount,
                "item", config.costItemId,
                "minutes", config.costMinutes
        ), class_124.field_1065);
        send(player, "免费飞行用尽后可使用付费飞行，背包内携带足够的付费物品即可继续飞行。", class_124.field_1080);
    }

    /**
     * Sets a total daily limit rather than extra time: freeUsedMillis is left as it is, so a
     * player who has used 20 minutes and is set to 30 ends up with 10 left. The override lasts
     * until the next daily reset sets customFreeMinutes back to -1.
     */
    private static int adminSetFree(class_2168 source, class_3222 player, int minutes) {
        PlayerFlyData data = getPlayerData(player);
        data.customFreeMinutes = minutes;
        // Stamping today's date means resetPlayerIfNeeded will not clear the new override during
        // the rest of the day.
        data.lastResetDate = todayString();
        saveData();
        sendFeedback(source, () -> class_2561.method_43470("已将 " + player.method_5477().getString() + " 今日免费飞行时长设置为 " + minutes + " 分钟。"));
        return 1;
    }

    /**
     * Takes effect at once for every player without a positive customFreeMinutes, because
     * freeLimitMillis reads config on each call.
     */
    private static int adminSetGlobal(class_2168 source, int minutes) {
        config.defaultFreeMinutes = minutes;
        saveConfig();
        sendFeedback(source, () -> class_2561.method_43470("已将全局默认免费飞行时长设置为 " + minutes + " 分钟。"));
        return 1;
    }

    private static int adminSetCost(class_2168 source, String itemId, int count, int minutes) {
        // A null result means the text could not be parsed as a namespaced id at all, which is a
        // different case from a well-formed id that names no registered item.
        class_2960 id = parseIdentifier(itemId);
        if (id == null) {
            source.method_9213(class_2561.method_43470("物品 ID 格式无效：" + itemId));
            return 0;
        }

        class_1792 item = class_7923.field_41178.method_63535(id);
        // A lookup that returns class_1802.field_8162 counts as not found, unless the requested id
        // is itself minecraft:air.
        if (item == class_1802.field_8162 && !id.equals(class_2960.method_60655("minecraft", "air"))) {
            source.method_9213(class_2561.method_43470("未找到物品 ID：" + itemId));
            return 0;
        }

        // The parsed id is stored in its normalized toString form. An ongoing paid cycle keeps its
        // elapsed paidCycleMillis but is measured against the new cycle length on the next
        // accounting pass.
        config.costItemId = id.toString();
        config.costItemCount = count;
        config.costMinutes = minutes;
        saveConfig();
        sendFeedback(source, () -> class_2561.method_43470(
                "已设置付费飞行为 " + count + " 个 " + id + " 兑换 " + minutes + " 分钟。"
        ));
        return 1;
    }

    /**
     * Only players whose record still has announced false are affected, so turning announcements
     * back on does not repeat the message to anyone who has already seen it.
     */
    private static int adminToggleAnnounce(class_2168 source) {
        config.announceOnFirstJoin = !config.announceOnFirstJoin;
        saveConfig();
        sendFeedback(source, () -> class_2561.method_43470("进服公告已" + (config.announceOnFirstJoin ? "开启" : "关闭") + "。"));
        return 1;
    }

    /**
     * Runtime states are not touched, so current flyers keep flying and their next accounting pass
     * writes into the newly loaded records. Loaded records are checked for a new day per player,
     * on the next command, join or midnight pass.
     */
    private static int adminReload(class_2168 source) {
        loadConfig();
        loadLang();
        loadData();
        sendFeedback(source, () -> class_2561.method_43470("flymod 配置与数据已重载。"));
        return 1;
    }

    private static void onPlayerJoin(class_3222 player) {
        resetPlayerIfNeeded(player);
        PlayerFlyData data = getPlayerData(player);
        // The announced flag is stored in the data file, so each player sees the first-join
        // message once for as long as their record exists.
        if (config.announceOnFirstJoin && !data.announced) {
            send(player, lang.firstJoin, class_124.field_1075);
            data.announced = true;
            saveData();
        }
    }

    private static void restoreAfterDimensionChange(class_3222 player) {
        RuntimeFlyState state = runtimeStates.get(player.method_5667());
        if (state != null && state.enabled) {
            applyAbilities(player, true, true);
            player.field_6017 = 0.0f;
        }
    }

    /**
     * The per-tick loop handles only field_6017 and field_6008, for players who are flying or
     * inside the grace window. Time itself is measured in wall-clock milliseconds inside
     * accountOnlinePlayers, so slow ticks give larger time slices but do not change what is
     * charged.
     */
    private static void onServerTick(MinecraftServer tickServer) {
        tickCounter++;
        // Time accounting runs once per second (every 20 ticks)
        if (tickCounter % 20 == 0) {
            resetIfDateChanged(false);
            accountOnlinePlayers(tickServer);
        }

        long now = System.currentTimeMillis();
        for (class_3222 player : tickServer.method_3760().method_14571()) {
            RuntimeFlyState state = runtimeStates.get(player.method_5667());
            if (state == null) {
                continue;
            }

            if (state.enabled || state.invulnerableUntilMillis > now) {
                player.field_6017 = 0.0f;
            }

            if (state.invulnerableUntilMillis > now) {
                // Math.max keeps a value already above 60 instead of lowering it.
                player.field_6008 = Math.max(player.field_6008, 60);
            }
        }
    }

    /**
     * Only players whose state is enabled are charged. A backwards clock jump is clamped to zero
     * elapsed time, and the baseline is moved forward before any branching, so each millisecond is
     * counted once at most.
     */
    private static void accountOnlinePlayers(MinecraftServer tickServer) {
        for (class_3222 player : tickServer.method_3760().method_14571()) {
            RuntimeFlyState state = runtimeStates.get(player.method_5667());
            if (state == null || !state.enabled) {
                continue;
            }

            long now = System.currentTimeMillis();
            long elapsed = Math.max(0L, now - state.lastAccountMillis);
            state.lastAccountMillis = now;
            // A zero slice, for example right after stopAccounting has just run, skips all
            // accounting and the bossBar refresh for that player.
            if (elapsed <= 0L) {
                continue;
            }

            PlayerFlyData data = getPlayerData(player);
            if (state.mode == FlyMode.FREE) {
                accountFreeMode(player, data, state, elapsed);
            } else {
                accountPaidMode(player, data, state, elapsed);
            }
            updateBossBar(player, state);
        }
    }

    /**
     * Remaining time is taken before and after adding the slice so that crossing the five-minute
     * mark can be detected on exactly one pass. For example, with a 60-minute limit and 300,500 ms
     * left, a 1,000 ms slice leaves 299,500 ms and sends the paid-flight hint.
     */
    private static void accountFreeMode(class_3222 player, PlayerFlyData data, RuntimeFlyState state, long elapsed) {
        long remainingBefore = remainingFreeMillis(data);
        data.freeUsedMillis += elapsed;
        long remainingAfter = remainingFreeMillis(data);

        sendThresholdWarnings(player, state, "free", remainingAfter);

        if (remainingBefore > 5L * 60L * ONE_SECOND && remainingAfter <= 5L * 60L * ONE_SECOND) {
            send(player, tr(lang.fiveMinutePaidHint,
                    "count", config.costItemCount,
                    "item", config.costItemId,
                    "minutes", config.costMinutes
            ), class_124.field_1065);
        }

        // When free time runs out, a player who confirmed paid flight moves straight into PAID
        // mode if the charge succeeds; everyone else is grounded with the grace period.
        if (remainingAfter <= 0L) {
            if (state.paidConfirmed) {
                if (!startPaidFlight(player, state)) {
                    disableFlight(player, true, true);
                    send(player, lang.noPaidStartItem, class_124.field_1061);
                }
            } else {
                disableFlight(player, true, true);
                send(player, lang.freeExhausted, class_124.field_1061);
            }
        }

        // Writes the whole data file on every pass for every free flyer, so the stored usage is at
        // most about one second behind.
        saveData();
    }

    /**
     * paidFlyMillis is the day's running total; paidCycleMillis is progress inside the cycle
     * already paid for. Warning keys are scoped by paidCycleIndex, so each cycle gets its own 10,
     * 5 and 1 minute warnings.
     */
    private static void accountPaidMode(class_3222 player, PlayerFlyData data, RuntimeFlyState state, long elapsed) {
        data.paidFlyMillis += elapsed;
        state.paidCycleMillis += elapsed;

        long cycleMillis = costCycleMillis();
        long remainingInCycle = Math.max(0L, cycleMillis - state.paidCycleMillis);
        sendThresholdWarnings(player, state, "paid-" + state.paidCycleIndex, remainingInCycle);

        // While a shutdown countdown is pending, no charge is tried and cycle time keeps building
        // up. The countdown message is sent only when the rounded-up second differs from the last
        // one sent, and beginNoItemShutdown starts that value at 20, so the first message shows
        // 19.
        if (state.noItemShutdownAtMillis > 0L) {
            long remainingShutdown = state.noItemShutdownAtMillis - System.currentTimeMillis();
            int seconds = (int) Math.ceil(remainingShutdown / 1000.0);
            if (seconds <= 0) {
                state.noItemShutdownAtMillis = 0L;
                // Reaching the deadline grounds the player with the grace period, and clearing the
                // deadline stops this branch from running again.
                disableFlight(player, true, true);
                send(player, lang.noItemShutdownDone, class_124.field_1061);
            } else if (seconds != state.lastNoItemCountdownSecond) {
                state.lastNoItemCountdownSecond = seconds;
                send(player, tr(lang.noItemCountdown, "seconds", seconds), class_124.field_1061);
            }
            updateBossBar(player, state);
            saveData();
            return;
        }

        // Charge one cost unit for every completed paid cycle
        while (state.paidCycleMillis >= cycleMillis) {
            // If a charge fails, the loop stops with paidCycleMillis still at or past the cycle
            // length, so remainingInCycle stays 0 until the countdown ends the flight.
            if (!removeCostItems(player)) {
                beginNoItemShutdown(player, state);
                break;
            }
            // Any extra time carries into the next cycle. With 30-minute cycles (1,800,000 ms) and
            // 1,800,400 ms built up, one unit is charged and 400 ms carries over. A long slice, or
            // a shorter costMinutes set by an admin, can charge several units in one pass.
            state.paidCycleMillis -= cycleMillis;
            state.paidCycleIndex += 1L;
            state.warningKeys.clear();
            state.lastCountdownKey = "";
            send(player, costChargedMessage(), class_124.field_1065);
        }

        saveData();
    }

    /**
     * Resetting lastAccountMillis means time spent before this call is never charged. Starting
     * PAID mode also marks it confirmed and restarts the cycle at zero, while paidCycleIndex keeps
     * counting so warning scopes from earlier sessions do not clash.
     */
    private static void enableFlight(class_3222 player, FlyMode mode) {
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.method_5667(), ignored -> new RuntimeFlyState());
        state.enabled = true;
        state.mode = mode;
        state.lastAccountMillis = System.currentTimeMillis();
        state.noItemShutdownAtMillis = 0L;
        state.lastNoItemCountdownSecond = -1;
        state.warningKeys.clear();
        state.lastCountdownKey = "";

        if (mode == FlyMode.PAID) {
            state.paidConfirmed = true;
            state.paidCycleMillis = 0L;
        }

        applyAbilities(player, true, true);
        player.field_6017 = 0.0f;
        ensureBossBar(player, state);
        updateBossBar(player, state);
    }

    /**
     * Changes the mode of flight that is already on. Unlike enableFlight, it leaves
     * noItemShutdownAtMillis, lastNoItemCountdownSecond and field_6017 untouched.
     */
    private static void switchMode(class_3222 player, FlyMode mode) {
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.method_5667(), ignored -> new RuntimeFlyState());
        state.mode = mode;
        state.enabled = true;
        state.lastAccountMillis = System.currentTimeMillis();
        state.warningKeys.clear();
        state.lastCountdownKey = "";
        if (mode == FlyMode.PAID) {
            state.paidConfirmed = true;
            state.paidCycleMillis = 0L;
        }
        applyAbilities(player, true, true);
        ensureBossBar(player, state);
        updateBossBar(player, state);
    }

    /**
     * stopAccounting has to run while enabled is still true, because it returns early for disabled
     * states and would otherwise drop the final slice. computeIfAbsent means even a player who
     * never flew ends up with a disabled state entry here.
     */
    private static void disableFlight(class_3222 player, boolean save, boolean grantGrace) {
        stopAccounting(player, save);
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.method_5667(), ignored -> new RuntimeFlyState());
        state.enabled = false;
        state.noItemShutdownAtMillis = 0L;
        state.lastNoItemCountdownSecond = -1;
        state.warningKeys.clear();
        state.lastCountdownKey = "";
        if (grantGrace) {
            // Starts the grace window that onServerTick enforces, measured from the current
            // wall-clock time.
            state.invulnerableUntilMillis = System.currentTimeMillis() + SHUTDOWN_GRACE_MILLIS;
        }
        // With false, the abilities are cleared only when creativeOrSpectator is false, so those
        // players keep flying.
        applyAbilities(player, false, false);
        player.field_6017 = 0.0f;
        removeBossBar(player, state);
    }

    private static void stopAccounting(class_3222 player, boolean save) {
        RuntimeFlyState state = runtimeStates.get(player.method_5667());
        if (state == null || !state.enabled) {
            return;
        }

        long now = System.currentTimeMillis();
        long elapsed = Math.max(0L, now - state.lastAccountMillis);
        state.lastAccountMillis = now;

        PlayerFlyData data = getPlayerData(player);
        if (state.mode == FlyMode.FREE) {
            data.freeUsedMillis += elapsed;
        } else {
            data.paidFlyMillis += elapsed;
            state.paidCycleMillis += elapsed;
        }

        if (save) {
            saveData();
        }
    }

    /**
     * Any true allowFlying turns on both field_7478 and field_7479. method_7355 runs in every
     * case, after the flags are changed.
     */
    private static void applyAbilities(class_3222 player, boolean allowFlying, boolean flying) {
        class_1656 abilities = player.method_31549();
        boolean creativeOrSpectator = player.method_7337() || player.method_7325();
        if (allowFlying) {
            abilities.field_7478 = true;
            abilities.field_7479 = true;
        } else if (!creativeOrSpectator) {
            abilities.field_7478 = false;
            abilities.field_7479 = false;
        }
        player.method_7355();
    }

    /**
     * Records a deadline NO_COST_ITEM_SHUTDOWN_MILLIS from now. accountPaidMode then counts down
     * to it in place of charging.
     */
    private static void beginNoItemShutdown(class_3222 player, RuntimeFlyState state) {
        state.noItemShutdownAtMillis = System.currentTimeMillis() + NO_COST_ITEM_SHUTDOWN_MILLIS;
        state.lastNoItemCountdownSecond = 20;
        send(player, lang.noCostItem, class_124.field_1061);
        updateBossBar(player, state);
    }

    /**
     * Adds up the stack sizes in every slot of the player's method_31548 inventory that holds the
     * current cost item, so items split across several stacks are counted together.
     */
    private static int countCostItems(class_3222 player) {
        class_1792 item = costItem();
        int count = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_31574(item)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /**
     * All or nothing: the total is checked first, so the loop either removes exactly costItemCount
     * or leaves the inventory untouched. For example, with 3 needed and stacks of 2 and 5, the
     * first stack is emptied and the second drops to 4.
     */
    private static boolean removeCostItems(class_3222 player) {
        int remaining = config.costItemCount;
        class_1792 item = costItem();
        if (countCostItems(player) < remaining) {
            return false;
        }

        for (int slot = 0; slot < player.method_31548().method_5439() && remaining > 0; slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_31574(item)) {
                int removed = Math.min(remaining, stack.method_7947());
                stack.method_7934(removed);
                remaining -= removed;
            }
        }

        player.method_31548().method_5431();
        player.field_7512.method_7623();
        // Saves straight away, so a successful charge is on disk even when the caller does not
        // save afterwards.
        saveData();
        return true;
    }

    /**
     * Reads config on every call, so a cost change from setcost or reload applies to the next
     * count or charge. An id that cannot be parsed, or names no item, falls back to
     * class_1802.field_8477.
     */
    private static class_1792 costItem() {
        class_2960 id = parseIdentifier(config.costItemId);
        if (id == null) {
            return class_1802.field_8477;
        }
        class_1792 item = class_7923.field_41178.method_63535(id);
        return item == class_1802.field_8162 && !id.equals(class_2960.method_60655("minecraft", "air"))
                ? class_1802.field_8477
                : item;
    }

    /**
     * The warning text shows the threshold, not the exact time left. Because each key fires at
     * most once, starting with 4 minutes left sends both the 10-minute and the 5-minute warning on
     * the first pass.
     */
    private static void sendThresholdWarnings(class_3222 player, RuntimeFlyState state, String scope, long remainingMillis) {
        // Rounding up means 599.2 s left counts as 600 and triggers the 10-minute warning.
        int remainingSeconds = (int) Math.ceil(Math.max(0L, remainingMillis) / 1000.0);
        for (int warningSecond : WARNING_SECONDS) {
            String key = scope + ":" + warningSecond;
            if (remainingSeconds <= warningSecond && state.warningKeys.add(key)) {
                send(player, tr(lang.timeLeft, "remaining", formatSeconds(warningSecond)), class_124.field_1065);
            }
        }

        // Per-second countdown during the last ten seconds
        if (remainingSeconds <= 10 && remainingSeconds >= 1) {
            String countdownKey = scope + ":countdown:" + remainingSeconds;
            // lastCountdownKey holds only the most recent second, so each second from 10 down to 1
            // is sent at most once per scope; 0 is never sent.
            if (!countdownKey.equals(state.lastCountdownKey)) {
                state.lastCountdownKey = countdownKey;
                send(player, tr(lang.timeLeft, "remaining", formatSeconds(remainingSeconds)), class_124.field_1065);
            }
        }
    }

    private static void sendStatusDashboard(class_3222 player) {
        PlayerFlyData data = getPlayerData(player);
        RuntimeFlyState state = runtimeStates.get(player.method_5667());
        boolean flying = state != null && state.enabled;
        // Mode text comes from lang. A state that exists but is disabled shows as not flying.
        String mode = !flying ? lang.modeNotFlying : (state.mode == FlyMode.FREE ? lang.modeFree : lang.modePaid);

        send(player, lang.statusHeader, class_124.field_1075);
        send(player, tr(lang.statusFreeRemaining, "remaining", formatMillis(remainingFreeMillis(data))), class_124.field_1060);
        send(player, tr(lang.statusCurrentState, "mode", mode), class_124.field_1054);
        send(player, tr(lang.statusPaidTotal, "time", formatMillis(data.paidFlyMillis)), class_124.field_1076);
        send(player, tr(lang.statusCost,
                "count", config.costItemCount,
                "item", config.costItemId,
                "minutes", config.costMinutes
        ), class_124.field_1065);
        send(player, lang.statusOperation, class_124.field_1075);
    }

    /**
     * Items are taken before flight changes, so a failed charge leaves the current state exactly
     * as it was. switchMode is used when flight is already on, so the grace window and ability
     * flags are not reset along the way.
     */
    private static boolean startPaidFlight(class_3222 player, RuntimeFlyState state) {
        if (!removeCostItems(player)) {
            return false;
        }
        if (state.enabled) {
            switchMode(player, FlyMode.PAID);
        } else {
            enableFlight(player, FlyMode.PAID);
        }
        // Incremented after the PAID setup so the new cycle's warnings use a fresh scope key.
        state.paidCycleIndex += 1L;
        send(player, costChargedMessage(), class_124.field_1065);
        send(player, lang.paidStarted, class_124.field_1060);
        return true;
    }

    private static String costChargedMessage() {
        return tr(lang.costCharged,
                "count", config.costItemCount,
                "item", config.costItemId,
                "minutes", config.costMinutes
        );
    }

    /**
     * The bar object is created once per RuntimeFlyState and reused across sessions; method_14088
     * is called with the player on every refresh.
     */
    private static void ensureBossBar(class_3222 player, RuntimeFlyState state) {
        if (state.bossBar == null) {
            state.bossBar = new class_3213(
                    class_2561.method_43470("FlyMod"),
                    class_1259.class_1260.field_5785,
                    class_1259.class_1261.field_5795
            );
        }
        state.bossBar.method_14088(player);
    }

    /**
     * The bar object is kept after the player is removed, so the next enableFlight reuses it.
     */
    private static void removeBossBar(class_3222 player, RuntimeFlyState state) {
        if (state.bossBar != null) {
            state.bossBar.method_14089(player);
        }
    }

    /**
     * Priority order: a pending shutdown countdown first, then free mode, then paid mode. The fill
     * is remaining/total, clamped to 0..1. For example, a 60-minute free limit with 15 minutes
     * left gives 0.25, and a shutdown with 5 of 20 seconds left also gives 0.25.
     */
    private static void updateBossBar(class_3222 player, RuntimeFlyState state) {
        if (state == null || !state.enabled) {
            return;
        }

        ensureBossBar(player, state);
        PlayerFlyData data = getPlayerData(player);
        long totalMillis;
        long remainingMillis;
        String template;
        class_1259.class_1260 color;

        if (state.noItemShutdownAtMillis > 0L) {
            totalMillis = NO_COST_ITEM_SHUTDOWN_MILLIS;
            remainingMillis = Math.max(0L, state.noItemShutdownAtMillis - System.currentTimeMillis());
            template = lang.bossBarShutdown;
            color = class_1259.class_1260.field_5784;
        } else if (state.mode == FlyMode.FREE) {
            totalMillis = freeLimitMillis(data);
            remainingMillis = remainingFreeMillis(data);
            template = lang.bossBarFree;
            color = class_1259.class_1260.field_5785;
        } else {
            totalMillis = costCycleMillis();
            remainingMillis = Math.max(0L, totalMillis - state.paidCycleMillis);
            template = lang.bossBarPaid;
            color = class_1259.class_1260.field_5780;
        }

        // A total of zero or less shows an empty bar, so the division is never reached in that
        // case.
        float percent = totalMillis <= 0L ? 0.0f : (float) Math.max(0.0, Math.min(1.0, remainingMillis / (double) totalMillis));
        state.bossBar.method_5408(percent);
        state.bossBar.method_5416(color);
        state.bossBar.method_5413(class_2561.method_43470(tr(template, "remaining", formatMillis(remainingMillis)))
                .method_27692(class_124.field_1067));
    }

    /**
     * During ticks it does work only when the local date has changed; at load it always runs. Each
     * stored record not stamped with today loses its free usage, paid total and custom limit.
     * Runtime states are untouched, so a paid cycle in progress carries on across midnight.
     */
    private static void resetIfDateChanged(boolean loadPhase) {
        LocalDate current = today();
        if (current.equals(serverDate) && !loadPhase) {
            return;
        }
        if (!current.equals(serverDate)) {
            serverDate = current;
        }
        for (PlayerFlyData data : dataStore.players.values()) {
            if (!todayString().equals(data.lastResetDate)) {
                data.freeUsedMillis = 0L;
                data.paidFlyMillis = 0L;
                data.lastResetDate = todayString();
                data.customFreeMinutes = -1L;
            }
        }
        // Saves after every full pass, even when no record needed resetting.
        saveData();
    }

    /**
     * Per-player form of the daily reset; it writes the file only when the record was actually
     * reset.
     */
    private static void resetPlayerIfNeeded(class_3222 player) {
        PlayerFlyData data = getPlayerData(player);
        if (!todayString().equals(data.lastResetDate)) {
            data.freeUsedMillis = 0L;
            data.paidFlyMillis = 0L;
            data.lastResetDate = todayString();
            data.customFreeMinutes = -1L;
            saveData();
        }
    }

    /**
     * Records are keyed by the UUID's string form. A new record is stamped with today so it is not
     * reset at once; playerName is set only at creation and is never updated afterwards.
     */
    private static PlayerFlyData getPlayerData(class_3222 player) {
        return dataStore.players.computeIfAbsent(player.method_5667().toString(), ignored -> {
            PlayerFlyData data = new PlayerFlyData();
            data.playerName = player.method_5477().getString();
            data.lastResetDate = todayString();
            return data;
        });
    }

    private static long freeLimitMillis(PlayerFlyData data) {
        // A positive custom value wins, and -1 means no override. For example, 60 minutes gives
        // 3,600,000 ms.
        long minutes = data.customFreeMinutes > 0L ? data.customFreeMinutes : config.defaultFreeMinutes;
        return minutes * 60L * ONE_SECOND;
    }

    private static long remainingFreeMillis(PlayerFlyData data) {
        // Clamped at zero, so usage beyond the limit between two passes never shows as negative
        // time.
        return Math.max(0L, freeLimitMillis(data) - data.freeUsedMillis);
    }

    private static long costCycleMillis() {
        // For example, 30 minutes gives 1,800,000 ms. The lower bound of 1 keeps the charge loop
        // in accountPaidMode from looping with a zero cycle.
        return Math.max(1L, config.costMinutes) * 60L * ONE_SECOND;
    }

    /**
     * A missing file is created with defaults. A parsed file is sanitized in memory but not
     * written back. Any read or parse error leaves defaults in memory and the file as it was.
     */
    private static void loadConfig() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.notExists(CONFIG_PATH)) {
                config = new FlyConfig();
                saveConfig();
                return;
            }
            String json = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            // Gson builds FlyConfig through its no-argument constructor, so keys missing from the
            // JSON keep their field defaults.
            FlyConfig loaded = GSON.fromJson(json, FlyConfig.class);
            config = loaded == null ? new FlyConfig() : loaded;
            sanitizeConfig();
        } catch (Exception exception) {
            config = new FlyConfig();
        }
    }

    private static void saveConfig() {
        sanitizeConfig();
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Values at or below zero get defaults back; for example, costMinutes 0 becomes 30. A
     * costItemId that will not parse becomes minecraft:diamond, but an id that parses yet names no
     * item is kept here.
     */
    private static void sanitizeConfig() {
        if (config.defaultFreeMinutes <= 0L) {
            config.defaultFreeMinutes = DEFAULT_FREE_MINUTES;
        }
        if (config.costItemCount <= 0) {
            config.costItemCount = 1;
        }
        if (config.costMinutes <= 0) {
            config.costMinutes = 30;
        }
        if (parseIdentifier(config.costItemId) == null) {
            config.costItemId = "minecraft:diamond";
        }
    }

    /**
     * Unlike loadConfig, a successful load is saved back, so keys missing from an older file are
     * added with their default text.
     */
    private static void loadLang() {
        try {
            Files.createDirectories(LANG_PATH.getParent());
            if (Files.notExists(LANG_PATH)) {
                lang = new FlyLang();
                saveLang();
                return;
            }
            String json = Files.readString(LANG_PATH, StandardCharsets.UTF_8);
            FlyLang loaded = GSON.fromJson(json, FlyLang.class);
            lang = loaded == null ? new FlyLang() : loaded;
            sanitizeLang();
            saveLang();
        } catch (Exception exception) {
            lang = new FlyLang();
        }
    }

    private static void saveLang() {
        sanitizeLang();
        try {
            Files.createDirectories(LANG_PATH.getParent());
            Files.writeString(LANG_PATH, GSON.toJson(lang), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Only null entries are filled with defaults. An empty string is kept as it is, and tr turns a
     * null template into an empty string anyway.
     */
    private static void sanitizeLang() {
        FlyLang defaults = new FlyLang();
        if (lang.flyOff == null) lang.flyOff = defaults.flyOff;
        if (lang.paidStarted == null) lang.paidStarted = defaults.paidStarted;
        if (lang.paidConfirmed == null) lang.paidConfirmed = defaults.paidConfirmed;
        if (lang.alreadyPaid == null) lang.alreadyPaid = defaults.alreadyPaid;
        if (lang.noFreeUseFly2 == null) lang.noFreeUseFly2 = defaults.noFreeUseFly2;
        if (lang.fiveMinutePaidHint == null) lang.fiveMinutePaidHint = defaults.fiveMinutePaidHint;
        if (lang.freeExhausted == null) lang.freeExhausted = defaults.freeExhausted;
        if (lang.noCostItem == null) lang.noCostItem = defaults.noCostItem;
        if (lang.noPaidStartItem == null) lang.noPaidStartItem = defaults.noPaidStartItem;
        if (lang.noItemShutdownDone == null) lang.noItemShutdownDone = defaults.noItemShutdownDone;
        if (lang.firstJoin == null) lang.firstJoin = defaults.firstJoin;
        if (lang.flyOnFree == null) lang.flyOnFree = defaults.flyOnFree;
        if (lang.timeLeft == null) lang.timeLeft = defaults.timeLeft;
        if (lang.noItemCountdown == null) lang.noItemCountdown = defaults.noItemCountdown;
        if (lang.costCharged == null) lang.costCharged = defaults.costCharged;
        if (lang.statusHeader == null) lang.statusHeader = defaults.statusHeader;
        if (lang.statusFreeRemaining == null) lang.statusFreeRemaining = defaults.statusFreeRemaining;
        if (lang.statusCurrentState == null) lang.statusCurrentState = defaults.statusCurrentState;
        if (lang.statusPaidTotal == null) lang.statusPaidTotal = defaults.statusPaidTotal;
        if (lang.statusCost == null) lang.statusCost = defaults.statusCost;
        if (lang.statusOperation == null) lang.statusOperation = defaults.statusOperation;
        if (lang.modeNotFlying == null) lang.modeNotFlying = defaults.modeNotFlying;
        if (lang.modeFree == null) lang.modeFree = defaults.modeFree;
        if (lang.modePaid == null) lang.modePaid = defaults.modePaid;
        if (lang.bossBarFree == null) lang.bossBarFree = defaults.bossBarFree;
        if (lang.bossBarPaid == null) lang.bossBarPaid = defaults.bossBarPaid;
        if (lang.bossBarShutdown == null) lang.bossBarShutdown = defaults.bossBarShutdown;
    }

    /**
     * Does nothing until dataPath is set. A missing file creates an empty store on disk, and a
     * players field set to null in the JSON is replaced with an empty map so later lookups do not
     * fail.
     */
    private static void loadData() {
        if (dataPath == null) {
            return;
        }
        try {
            Files.createDirectories(dataPath.getParent());
            if (Files.notExists(dataPath)) {
                dataStore = new FlyDataStore();
                saveData();
                return;
            }
            String json = Files.readString(dataPath, StandardCharsets.UTF_8);
            FlyDataStore loaded = GSON.fromJson(json, FlyDataStore.class);
            dataStore = loaded == null ? new FlyDataStore() : loaded;
            if (dataStore.players == null) {
                dataStore.players = new HashMap<>();
            }
        } catch (Exception exception) {
            // The next save writes over the unreadable file, so a copy of it is kept beside it.
            try {
                Files.copy(dataPath, dataPath.resolveSibling(dataPath.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            dataStore = new FlyDataStore();
        }
    }

    /**
     * Writes the whole store each time; an IOException is swallowed, so a failed write leaves the
     * in-memory data as the only current copy.
     */
    private static void saveData() {
        if (dataPath == null) {
            return;
        }
        try {
            Files.createDirectories(dataPath.getParent());
            Files.writeString(dataPath, GSON.toJson(dataStore), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses the system default zone, so the daily reset happens at the server machine's local
     * midnight.
     */
    private static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    /**
     * LocalDate.toString gives ISO yyyy-MM-dd, and that is the form lastResetDate is compared
     * against.
     */
    private static String todayString() {
        return today().toString();
    }

    /**
     * Returns null for null, blank or unparsable text, so callers check only for null and never
     * handle an exception.
     */
    private static class_2960 parseIdentifier(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : class_2960.method_60654(raw);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Rounds up to whole seconds, so 1 ms shows as one second and 61,001 ms becomes 62 s, shown as
     * 01分钟02秒.
     */
    private static String formatMillis(long millis) {
        return formatSeconds((int) Math.ceil(Math.max(0L, millis) / 1000.0));
    }

    /**
     * Minutes are not capped at 60: 3,600 seconds shows as 60分钟00秒.
     */
    private static String formatSeconds(int totalSeconds) {
        int minutes = Math.max(0, totalSeconds) / 60;
        int seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d分钟%02d秒", minutes, seconds);
    }

    private static void send(class_3222 player, String message) {
        send(player, message, class_124.field_1075);
    }

    private static void send(class_3222 player, String message, class_124... formatting) {
        player.method_7353(class_2561.method_43470(message).method_27695(formatting), false);
    }

    // Replaces {key} placeholders using alternating key/value arguments
    private static String tr(String template, Object... placeholders) {
        // Replaces every occurrence of each placeholder. For example, tr("{a}/{a}", "a", 5) gives
        // "5/5"; a trailing key with no value is ignored.
        String result = template == null ? "" : template;
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            result = result.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return result;
    }

    private static void sendFeedback(class_2168 source, Supplier<class_2561> supplier) {
        source.method_9226(supplier, true);
    }

    private enum FlyMode {
        FREE,
        PAID
    }

    /**
     * Per-player runtime state. lastAccountMillis is the start of the next slice to charge.
     * paidCycleIndex numbers paid cycles for warning scopes. noItemShutdownAtMillis and
     * invulnerableUntilMillis are wall-clock deadlines, with 0 meaning none. warningKeys and
     * lastCountdownKey stop warnings from repeating within a scope.
     */
    private static final class RuntimeFlyState {
        boolean enabled = false;
        FlyMode mode = FlyMode.FREE;
        boolean paidConfirmed = false;
        long lastAccountMillis = System.currentTimeMillis();
        long paidCycleMillis = 0L;
        long paidCycleIndex = 0L;
        long noItemShutdownAtMillis = 0L;
        int lastNoItemCountdownSecond = -1;
        long invulnerableUntilMillis = 0L;
        Set<String> warningKeys = new HashSet<>();
        String lastCountdownKey = "";
        class_3213 bossBar;
    }

    /**
     * Serialized as-is to flymod.json. sanitizeConfig guarantees positive minutes and count, plus
     * a parseable item id, after each load and before each save.
     */
    private static final class FlyConfig {
        long defaultFreeMinutes = DEFAULT_FREE_MINUTES;
        String costItemId = "minecraft:diamond";
        int costItemCount = 1;
        int costMinutes = 30;
        boolean announceOnFirstJoin = true;
    }

    /**
     * Keys are UUID strings; see getPlayerData.
     */
    private static final class FlyDataStore {
        Map<String, PlayerFlyData> players = new HashMap<>();
    }

    /**
     * Persistent per-player daily record. customFreeMinutes -1 means the global default applies,
     * and lastResetDate is compared as text against todayString.
     */
    private static final class PlayerFlyData {
        String playerName = "";
        long freeUsedMillis = 0L;
        String lastResetDate = FlyMod.todayString();
        long paidFlyMillis = 0L;
        long customFreeMinutes = -1L;
        boolean announced = false;
    }

    /**
     * Messages in braces, such as {remaining}, {minutes}, {count}, {item}, {seconds}, {time} and
     * {mode}, are filled in by tr. A translated template must keep those exact names, or the value
     * is left out.
     */
    private static final class FlyLang {
        String flyOff = "已关闭飞行。";
        String paidStarted = "已开始有偿飞行。";
        String paidConfirmed = "已确认付费飞行：免费时间耗尽后会先扣除付费物品，再继续飞行。";
        String alreadyPaid = "你已处于付费飞行状态。";
        String noFreeUseFly2 = "今日免费飞行时间已用尽，请输入 /fly2 确认进入付费飞行。";
        String fiveMinutePaidHint = "将超出免费时间（还有5min），接下来每飞行 {minutes} 分钟需要消耗 {count} 个 {item}，确认继续飞行请聊天框输入 /fly2";
        String freeExhausted = "免费飞行时间已用尽，飞行已关闭。需要继续飞行请输入 /fly2。";
        String noCostItem = "未在背包内检测到付费物品，20s 后飞行自动关闭。";
        String noPaidStartItem = "付费飞行需要先扣除付费物品，但你的背包内物品不足，未开始付费飞行。";
        String noItemShutdownDone = "未检测到付费物品，飞行已自动关闭。";
        String firstJoin = "本服加入 fly 模组，输入 /fly 即可开始或结束，此功能每天免费一小时，超出时间需消耗付费物品。";
        String flyOnFree = "已开启飞行。今日免费飞行剩余 {remaining}。";
        String timeLeft = "请注意：飞行时间还剩 {remaining}！";
        String noItemCountdown = "付费物品不足，飞行将在 {seconds}s 后关闭。";
        String costCharged = "已扣除 {count} 个 {item}，获得下一段 {minutes} 分钟付费飞行。";
        String statusHeader = "====== Fly 状态面板 ======";
        String statusFreeRemaining = "今日剩余免费时间：{remaining}";
        String statusCurrentState = "当前状态：{mode}";
        String statusPaidTotal = "付费累计飞行：{time}";
        String statusCost = "付费标准：{count} 个 {item} = {minutes} 分钟";
        String statusOperation = "操作：输入 /fly 开启或关闭；免费耗尽后输入 /fly2 确认付费飞行。";
        String modeNotFlying = "未飞行";
        String modeFree = "免费飞行";
        String modePaid = "付费飞行";
        String bossBarFree = "免费飞行剩余：{remaining}";
        String bossBarPaid = "付费飞行剩余：{remaining}";
        String bossBarShutdown = "物品不足关闭倒计时：{remaining}";
    }

    /**
     * The guiInventory reference is what lets method_7593 tell clicks on the menu's own slots,
     * which count as button presses, apart from clicks in the player's inventory below.
     * method_7601 returns class_1799.field_8037 for every slot.
     */
    public static final class FlyGuiScreenHandler extends class_1707 {
        private final class_1263 guiInventory;

        public FlyGuiScreenHandler(int syncId, class_1661 playerInventory, class_1263 guiInventory) {
            super(class_3917.field_17326, syncId, playerInventory, guiInventory, 3);
            this.guiInventory = guiInventory;
        }

        // Menu slots act as buttons; moving items in or out of the menu is blocked
        @Override
        public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
            // Clicks on a menu slot are handled only for server-side players. method_7623 then
            // runs in every case, and the default slot handling is never reached, so menu items
            // cannot be taken.
            if (slotIndex >= 0 && slotIndex < this.guiInventory.method_5439()) {
                if (player instanceof class_3222 serverPlayer) {
                    handleButtonClick(slotIndex, serverPlayer);
                }
                method_7623();
                return;
            }

            // Three action types are refused even when the click is outside the menu slots; any
            // other click on the player's own slots goes through the default handling.
            if (actionType == class_1713.field_7794 || actionType == class_1713.field_7791) {
                method_7623();
                return;
            }

            if (actionType == class_1713.field_7789) {
                method_7623();
                return;
            }

            super.method_7593(slotIndex, button, actionType, player);
        }

        @Override
        public class_1799 method_7601(class_1657 player, int slot) {
            return class_1799.field_8037;
        }

        @Override
        public boolean method_7597(class_1657 player) {
            return true;
        }

        /**
         * The cases must stay in step with the slots filled in buildGuiInventory; empty slots fall
         * to the default case and do nothing.
         */
        private void handleButtonClick(int slotIndex, class_3222 player) {
            switch (slotIndex) {
                case 11 -> FlyMod.guiToggleFreeFly(player);
                case 13 -> FlyMod.guiStartPaidFly(player);
                case 15 -> FlyMod.guiDisableFly(player);
                case 19 -> FlyMod.guiShowRemaining(player);
                case 22 -> FlyMod.guiShowPaidRules(player);
                case 25 -> player.method_7346();
                default -> {
                }
            }
        }
    }
}
