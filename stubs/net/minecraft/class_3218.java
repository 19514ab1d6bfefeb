// Stand-in for Minecraft's ServerWorld (class_3218): a world a player can be in, known by its name.
package net.minecraft;

public final class class_3218 {
    private final String name;

    public class_3218(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
