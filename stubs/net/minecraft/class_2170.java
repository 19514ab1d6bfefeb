// Stand-in for Minecraft's CommandManager (class_2170): makes literal and argument nodes.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

public final class class_2170 {
    public static ArgumentBuilder<class_2168> method_9247(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static ArgumentBuilder<class_2168> method_9244(String name, ArgumentType<?> type) {
        return new ArgumentBuilder<>(name, type);
    }

    /** Which kind of server the commands are registered for; the stand-in runs an integrated one. */
    public enum class_5364 {
        INTEGRATED
    }
}
