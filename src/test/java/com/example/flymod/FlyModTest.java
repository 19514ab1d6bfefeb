/*
 * End-to-end tests of a fly mod: each test starts a Game on its own temporary directory, types
 * commands through play, and checks the printed lines and the JSON files kept under config and
 * world. Typed commands act for the player who joined last, Steve at start. The helpers seed and
 * read world/flymod_data.json, so a player's usage can be set before the game starts or before a
 * reload.
 */
package com.example.flymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the mod through the stand-in game start, from fabric.mod.json, and plays it. */
class FlyModTest {
    /**
     * ISO form, the same form writeUsage puts in lastResetDate.
     */
    private static final String TODAY = LocalDate.now().toString();
    /**
     * One hour in milliseconds, which is the default 60 free minutes, so a freeUsedMillis of HOUR
     * leaves no free time.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * JUnit makes a new folder for each test, so each test starts with no config or world files.
     */
    @TempDir
    Path dir;

    private String read(String file) throws Exception {
        return Files.readString(dir.resolve(file), StandardCharsets.UTF_8);
    }

    private void write(String file, String text) throws Exception {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8);
    }

    /** Writes world/flymod_data.json with one player's usage, as an admin would before a reload. */
    private void writeUsage(String name, long freeUsedMillis, String date) throws Exception {
        // Derived the same way the player class derives its UUID from its name, so the entry
        // matches the player who joins under that name.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        write("world/flymod_data.json", "{\"players\": {\"" + uuid + "\": {\"playerName\": \"" + name
                + "\", \"freeUsedMillis\": " + freeUsedMillis + ", \"lastResetDate\": \"" + date + "\"}}}");
    }

    private long freeUsedMillis() throws Exception {
        // Takes the first match only, and needs exactly one space after the colon, as the mod
        // writes it.
        Matcher used = Pattern.compile("\"freeUsedMillis\": (\\d+)").matcher(read("world/flymod_data.json"));
        assertTrue(used.find());
        return Long.parseLong(used.group(1));
    }

    private static void assertShows(String printed, String... texts) {
        for (String text : texts) {
            assertTrue(printed.contains(text), "missing: " + text + "\nin:\n" + printed);
        }
    }

    @Test
    void startWritesConfigLanguageAndDataFiles() throws Exception {
        try (Game game = new Game(dir)) {
            // With no lines, play only waits for the status, which comes after start-up has
            // written the files.
            game.play();
            assertShows(read("world/flymod_data.json"), "\"players\"", "\"playerName\": \"Steve\"");
            assertShows(read("config/flymod.json"), "\"defaultFreeMinutes\": 60", "\"costItemId\": \"minecraft:diamond\"",
                    "\"costItemCount\": 1", "\"costMinutes\": 30", "\"announceOnFirstJoin\": true");
            assertShows(read("config/flymod-lang.json"), "\"flyOff\": \"已关闭飞行。\"", "\"bossBarShutdown\"");
        }
    }

    @Test
    void flyTogglesFreeFlightAndRefusesWithoutFreeTime() throws Exception {
        // Alex has used the full hour today. Steve has no entry and so gets all 60 minutes.
        writeUsage("Alex", HOUR, TODAY);
        try (Game game = new Game(dir)) {
            assertShows(game.play("/fly"), "[Steve] 已开启飞行。今日免费飞行剩余 60分钟00秒。", "allowFlying=true flying=true",
                    "boss bar: 免费飞行剩余");
            assertShows(game.play("/fly"), "[Steve] 已关闭飞行。", "allowFlying=false flying=false");
            String refused = game.play("join Alex", "/fly");
            assertShows(refused, "[Alex] 今日免费飞行时间已用尽", "Alex: /fly returned 0", "allowFlying=false");
            assertFalse(refused.contains("boss bar"));
        }
    }

    @Test
    void freeTimeRunningOutWarnsThenEndsFlightWithFallGrace() throws Exception {
        // Leaves 301_500 ms, or 5 min 1.5 s, so the 3 s wait passes the 5-minute mark. The bar
        // then holds about 298.5 / 3600 of the hour, which rounds to 8%.
        writeUsage("Steve", HOUR - 301_500, TODAY);
        try (Game game = new Game(dir)) {
            assertShows(game.play("/fly", "wait 3"), "[Steve] 请注意：飞行时间还剩 10分钟00秒！", "还剩 05分钟00秒！",
                    "[Steve] 将超出免费时间（还有5min），接下来每飞行 30 分钟需要消耗 1 个 minecraft:diamond",
                    "boss bar: 免费飞行剩余：0", "(8%, green)");
            // Cutting Steve's allowance to 1 minute, below what he has already used, ends the
            // flight within the 1.5 s wait.
            String ended = game.play("op Steve", "/flyadmin setfree Steve 1", "wait 1.5");
            assertShows(ended, "还剩 01分钟00秒！", "[Steve] 免费飞行时间已用尽，飞行已关闭。", "allowFlying=false flying=false",
                    "timeUntilRegen=60");
            assertFalse(ended.contains("boss bar"));
        }
    }

    @Test
    void fly2ChargesRefusesConfirmsAndRollsOverWhenFreeTimeEnds() throws Exception {
        // Alex has 2.5 s of free time left, so the later 4 s wait runs it out while Alex flies.
        writeUsage("Alex", HOUR - 2_500, TODAY);
        try (Game game = new Game(dir)) {
            assertShows(game.play("/fly2"), "[Steve] 付费飞行需要先扣除付费物品", "Steve: /fly2 returned 0", "allowFlying=false");
            // Of the 3 diamonds, the first /fly2 takes 1. The second /fly2 finds paid flight
            // already running and takes nothing.
            assertShows(game.play("give minecraft:diamond 3", "/fly2", "/fly2"),
                    "[Steve] 已扣除 1 个 minecraft:diamond，获得下一段 30 分钟付费飞行。", "[Steve] 已开始有偿飞行。",
                    "[Steve] 你已处于付费飞行状态。", "allowFlying=true", "boss bar: 付费飞行剩余：30分钟00秒", "slot 0: minecraft:diamond x2");
            // Paid flight asked for during free flight is only confirmed, and the diamond stays
            // until the free time ends.
            String confirmed = game.play("join Alex", "give minecraft:diamond 1", "/fly", "/fly2");
            assertShows(confirmed, "[Alex] 已确认付费飞行", "slot 0: minecraft:diamond x1");
            String rolled = game.play("wait 4");
            assertShows(rolled, "[Alex] 已扣除 1 个 minecraft:diamond", "[Alex] 已开始有偿飞行。", "allowFlying=true", "boss bar: 付费飞行剩余");
            assertFalse(rolled.contains("slot 0") || rolled.contains("免费飞行时间已用尽"));
        }
    }

    @Test
    void paidFlightChargesEachCycleAndEndsAfterCountdownWithoutItems() throws Exception {
        try (Game game = new Game(dir)) {
            // The cost is 1 diamond per minute. Each player pays 1 at the start, which leaves
            // Steve 1 and Alex none.
            game.play("op Steve", "/flyadmin setcost diamond 1 1", "give minecraft:diamond 2", "/fly2",
                    "join Alex", "give minecraft:diamond 1", "/fly2");
            // 62 s passes one 60 s cycle. Steve pays with his last diamond, and Alex, who has
            // none, gets a 20 s countdown that the later 21 s wait outlasts.
            String cycle = game.play("wait 62");
            assertShows(cycle, "[Steve] 已扣除 1 个 minecraft:diamond", "[Alex] 未在背包内检测到付费物品，20s 后飞行自动关闭。",
                    "boss bar: 物品不足关闭倒计时", "%, red)");
            String ended = game.play("wait 21");
            assertShows(ended, "[Alex] 付费物品不足，飞行将在 ", "[Alex] 未检测到付费物品，飞行已自动关闭。",
                    "allowFlying=false");
            String steve = game.play("join Steve");
            assertShows(steve, "allowFlying=true", "boss bar: 付费飞行剩余");
            assertFalse(steve.contains("slot 0"));
        }
    }

    @Test
    void flyGuiButtonsActAndQuickMoveMovesNothing() throws Exception {
        try (Game game = new Game(dir)) {
            // The status lists the menu's own filled slots, not the slots of the player's
            // inventory.
            String menu = game.play("give minecraft:diamond 2", "/fly gui");
            for (String button : List.of("slot 11: minecraft:lime_dye x1 \"开启免费飞行\" | 点击开启或关闭免费飞行",
                    "slot 13: minecraft:orange_dye x1 \"付费飞行\" | 点击启动 / 确认付费飞行",
                    "slot 15: minecraft:red_dye x1 \"关闭飞行\" | 点击关闭飞行",
                    "slot 19: minecraft:paper x1 \"查看剩余时间\" | 点击在聊天框显示剩余时间",
                    "slot 22: minecraft:book x1 \"查看付费规则\" | 点击在聊天框显示付费物品规则",
                    "slot 25: minecraft:barrier x1 \"关闭菜单\" | 点击关闭此菜单")) {
                assertShows(menu, button);
            }
            // Button 13 takes 1 of the 2 diamonds. The quick move on slot 54 then leaves the other
            // diamond in place and the menu open.
            assertShows(game.play("click 13", "click 54 quick"), "[Steve] 已开始有偿飞行。", "slot 0: minecraft:diamond x1",
                    "screen: Fly 控制面板");
            assertShows(game.play("click 15", "click 11"), "[Steve] 已关闭飞行。", "[Steve] 已开启飞行。", "allowFlying=true");
            // Button 11 toggles, so clicking it again turns flight off. Button 25 closes the menu
            // back to the inventory screen.
            String rest = game.play("click 11", "click 19", "click 22", "click 25");
            assertShows(rest, "[Steve] 已关闭飞行。", "[Steve] 当前状态：未飞行", "[Steve] ===== 付费飞行规则 =====",
                    "allowFlying=false", "screen: inventory");
        }
    }

    @Test
    void flyadminSetsValuesRefusesBadInputAndNeedsPermission() throws Exception {
        try (Game game = new Game(dir)) {
            // Without operator rights the dispatcher skips the flyadmin node, so the root reports
            // it as an unknown command.
            assertShows(game.play("/flyadmin reload"), "[Steve] Unknown command: flyadmin");
            // Only paper passes the ID checks, and it is stored at 2 items per 1 minute. Steve's
            // own 5 minutes take precedence over the new global 10.
            String set = game.play("op Steve", "/flyadmin setfree Steve 5", "/flyadmin setglobal 10", "/flyadmin setcost Bad 1 1",
                    "/flyadmin setcost nope 1 1", "/flyadmin setcost paper 2 1", "/flyadmin toggleannounce", "/fly");
            assertShows(set, "[Steve] 物品 ID 格式无效：Bad", "[Steve] 未找到物品 ID：nope", "[Steve] 进服公告已关闭。",
                    "今日免费飞行剩余 05分钟00秒");
            String config = read("config/flymod.json");
            assertShows(config, "\"defaultFreeMinutes\": 10", "\"costItemId\": \"minecraft:paper\"", "\"costItemCount\": 2",
                    "\"costMinutes\": 1", "\"announceOnFirstJoin\": false");
            write("config/flymod.json", config.replace("\"costItemCount\": 2", "\"costItemCount\": 7"));
            assertShows(game.play("/flyadmin reload", "/fly gui"), "[Steve] flymod 配置与数据已重载。",
                    "付费标准：7 个 minecraft:paper = 1 分钟");
        }
    }

    @Test
    void firstJoinAnnouncementShowsOncePerPlayerAndNotWhenOff() throws Exception {
        String announcement = "本服加入 fly 模组";
        try (Game game = new Game(dir)) {
            // Steve's start-up join and Alex's first join each print the announcement. Alex's
            // second join does not.
            String first = game.play("join Alex", "leave", "join Alex");
            // A limit of -1 keeps trailing empty parts, so the part count minus one counts every
            // occurrence, even one at the very end.
            assertEquals(2, first.split(announcement, -1).length - 1);
            // This lets the game save and exit before the next game reads the same directory.
            game.stop();
        }
        try (Game game = new Game(dir)) {
            assertFalse(game.play("op Steve", "/flyadmin toggleannounce", "join Bob").contains(announcement));
        }
    }

    @Test
    void leaveWorldChangeAndStopBookTimeAndHandleFlight() throws Exception {
        try (Game game = new Game(dir)) {
            assertShows(game.play("/fly", "world"), "Steve moved to the_nether", "allowFlying=true flying=true");
            // Leaving while flying books the free time flown, so the file holds at least 1 500 ms.
            String rejoined = game.play("wait 1.5", "leave", "join Steve");
            assertShows(rejoined, "allowFlying=false flying=false");
            assertFalse(rejoined.contains("boss bar"));
            long booked = freeUsedMillis();
            assertTrue(booked >= 1_500, "booked " + booked);
            game.play("/fly", "wait 1.5");
            game.stop();
            assertTrue(freeUsedMillis() >= booked + 1_500, "booked " + freeUsedMillis());
        }
    }

    @Test
    void dailyResetClearsYesterdaysUsageAtStartAndBeforeACommand() throws Exception {
        String yesterday = LocalDate.now().minusDays(1).toString();
        writeUsage("Alex", HOUR, yesterday);
        try (Game game = new Game(dir)) {
            // Any command would do here: play returns only after start-up has run the daily reset
            // and saved.
            game.play("op Steve");
            assertShows(read("world/flymod_data.json"), "\"freeUsedMillis\": 0", "\"lastResetDate\": \"" + TODAY + "\"");
            assertFalse(read("world/flymod_data.json").contains(yesterday));
            // This file is loaded only by the reload. The stale date is reset before /fly, which
            // gives Steve the full 60 minutes.
            writeUsage("Steve", HOUR, yesterday);
            assertShows(game.play("/flyadmin reload", "/fly"), "[Steve] 已开启飞行。今日免费飞行剩余 60分钟00秒。");
        }
    }

    @Test
    void pressingLOpensTheMenuForTheLocalPlayer() throws Exception {
        try (Game game = new Game(dir)) {
            // Alex joined last, yet the key opens the menu for Steve. The wait gives the game time
            // to act on the key.
            assertShows(game.play("join Alex", "key L", "wait 0.3"), "Steve: /fly gui returned 1", "[Steve] screen: Fly 控制面板",
                    "screen: inventory");
        }
    }

    @Test
    void configAndLanguageFilesFallBackToDefaults() throws Exception {
        try (Game game = new Game(dir)) {
            game.play("op Steve");
            // Each value is out of range or malformed, so the reload falls back to 60 minutes,
            // diamond, 1 item and 30 minutes.
            write("config/flymod.json", "{\"defaultFreeMinutes\": 0, \"costItemId\": \"Bad Id\", \"costItemCount\": -2, \"costMinutes\": 0}");
            // A key set to a string is kept and one set to null gets its default. The file is then
            // rewritten with missing keys, such as timeLeft, filled in.
            write("config/flymod-lang.json", "{\"flyOff\": \"Flight off.\", \"flyOnFree\": null}");
            String reloaded = game.play("/flyadmin reload", "/fly gui", "/fly", "/fly");
            assertShows(reloaded, "今日剩余免费时间：60分钟00秒", "付费标准：1 个 minecraft:diamond = 30 分钟",
                    "[Steve] 已开启飞行。今日免费飞行剩余", "[Steve] Flight off.");
            assertShows(read("config/flymod-lang.json"), "\"flyOff\": \"Flight off.\"", "\"flyOnFree\": \"已开启飞行。", "\"timeLeft\"");

            // A well-formed ID is kept even though no item matches it. The test expects the charge
            // message to name that ID and the diamond to be gone.
            write("config/flymod.json", "{\"costItemId\": \"minecraft:nope\"}");
            String charged = game.play("/flyadmin reload", "give minecraft:diamond 1", "/fly2");
            assertShows(charged, "[Steve] 已扣除 1 个 minecraft:nope");
            assertFalse(charged.contains("slot 0"));
        }
    }

    @Test
    void chargeIsAllOrNothingAndTakesFromLowestSlotsFirst() throws Exception {
        try (Game game = new Game(dir)) {
            // 66 diamonds stack as 64 in slot 0 and 2 in slot 1. A cost of 70 is more than is
            // held, so nothing is taken.
            String refused = game.play("op Steve", "give minecraft:diamond 66", "/flyadmin setcost diamond 70 1", "/fly2");
            assertShows(refused, "Steve: /fly2 returned 0", "slot 0: minecraft:diamond x64", "slot 1: minecraft:diamond x2");
            // A cost of 65 takes all 64 from slot 0 first, then 1 from slot 1.
            String charged = game.play("/flyadmin setcost diamond 65 1", "/fly2");
            assertShows(charged, "[Steve] 已扣除 65 个", "slot 1: minecraft:diamond x1");
            assertFalse(charged.contains("slot 0"));
        }
    }
}
