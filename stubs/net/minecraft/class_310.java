// Stand-in for Minecraft's MinecraftClient (class_310): the local player, while it is in a game.
package net.minecraft;

public class class_310 {
    public class_746 field_1724;
}
