// Stand-in for Minecraft's EntityArgumentType (class_2186): player() takes a player's name, and
// method_9315 finds that player online.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2186 implements ArgumentType<String> {
    public static class_2186 method_9305() {
        return new class_2186();
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String playerName = context.getArgument(name, String.class);
        for (class_3222 player : context.getSource().method_9207().server.method_3760().method_14571()) {
            if (player.method_5477().getString().equalsIgnoreCase(playerName)) {
                return player;
            }
        }
        throw new CommandSyntaxException("No player was found");
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        // Unlike Minecraft's argument, which also takes selectors such as @p, this stub takes only
        // a plain name of 1 to 16 letters, digits or underscores.
        if (!word.matches("\\w{1,16}")) {
            throw new CommandSyntaxException("Invalid player name '" + word + "'");
        }
        return word;
    }
}
