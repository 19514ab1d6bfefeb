// Stand-in for Minecraft's Formatting (class_124): the colours and styles a text can have.
package net.minecraft;

public enum class_124 {
    field_1054, // YELLOW
    field_1061, // RED
    field_1060, // GREEN
    field_1075, // AQUA
    field_1067, // BOLD
    field_1065, // GOLD
    field_1080, // GRAY
    field_1076, // LIGHT_PURPLE
    field_1079 // DARK_RED
}
